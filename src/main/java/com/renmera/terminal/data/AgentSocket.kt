package com.renmera.terminal.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Agent WebSocket client.
 * Menghubungkan ke `/ws/agent?...`, meneruskan setiap frame JSON yang diterima ke
 * [Listener], dan mengirim frame `prompt`, `connect`, `stop`, `delete` serta `sessions`.
 */
class AgentSocket(private val client: OkHttpClient = defaultClient()) {

    interface Listener {
        fun onOpen()
        fun onFrame(json: JSONObject)
        fun onClosed(code: Int, reason: String)
        fun onFailure(message: String)
    }

    var listener: Listener? = null
    private var ws: WebSocket? = null

    /** Konek ke endpoint agent (dengan ?session=<id> bila sessionId diisi). */
    fun connect(serverUrl: String, token: String, sessionId: String?) {
        // An invalid URL is reported through onFailure, and no socket is opened or replaced.
        val wsUrl = buildAgentUrl(serverUrl, sessionId) ?: run {
            listener?.onFailure("URL server tidak valid: $serverUrl"); return
        }
        val req = Request.Builder().url(wsUrl).apply {
            // A blank token sends no auth header at all.
            if (token.isNotBlank()) addHeader("x-auth-token", token)
        }.build()
        // The previous socket is closed first, so only one connection stays open. Its later
        // callbacks are ignored because isCurrent no longer matches it. The lock makes a callback
        // that comes before ws is assigned wait for it.
        close()
        synchronized(this) { ws = client.newWebSocket(req, object : WebSocketListener() {
            private fun isCurrent(webSocket: WebSocket) = synchronized(this@AgentSocket) { webSocket === ws }
            override fun onOpen(webSocket: WebSocket, response: Response) { if (isCurrent(webSocket)) listener?.onOpen() }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!isCurrent(webSocket)) return  // abaikan frame dari socket yang sudah diganti
                // Text that is not a JSON object is dropped silently, and exceptions thrown by the
                // listener are swallowed too.
                try { listener?.onFrame(JSONObject(text)) } catch (_: Exception) {}
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (isCurrent(webSocket)) listener?.onClosed(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Hanya laporkan failure untuk socket YANG SEKARANG (bukan socket tua yang
                // di-close saat reconnect lewat connect() baru).
                if (isCurrent(webSocket)) listener?.onFailure(t.message ?: t.javaClass.simpleName)
            }
        }) }
    }

    /** Kirim frame JSON mentah ke server (sumber tunggal path `ws.send`). */
    fun send(obj: JSONObject) { try { ws?.send(obj.toString()) } catch (_: Exception) {} }

    // Helper pengirim frame interaktif — semua lewat send(). Field opsional hanya
    // ditambahkan bila tidak null dan tidak kosong.
    fun sendPrompt(prompt: String, sessionId: String?, model: String?, reasoning: String?, cwd: String?) {
        val o = JSONObject().put("type", "prompt").put("prompt", prompt)
        if (!sessionId.isNullOrBlank()) o.put("session", sessionId)
        if (!model.isNullOrBlank()) o.put("model", model)
        if (!reasoning.isNullOrBlank()) o.put("reasoning", reasoning)
        if (!cwd.isNullOrBlank()) o.put("cwd", cwd)
        send(o)
    }

    /**
     * cwd defaults to null, so it is left out unless passed.
     */
    fun sendConnect(sessionId: String?, model: String?, reasoning: String?, cwd: String? = null) {
        val o = JSONObject().put("type", "connect")
        if (!sessionId.isNullOrBlank()) o.put("session", sessionId)
        if (!model.isNullOrBlank()) o.put("model", model)
        if (!reasoning.isNullOrBlank()) o.put("reasoning", reasoning)
        if (!cwd.isNullOrBlank()) o.put("cwd", cwd)
        send(o)
    }

    fun sendStop(sessionId: String?) {
        val o = JSONObject().put("type", "stop")
        if (!sessionId.isNullOrBlank()) o.put("session", sessionId)
        send(o)
    }

    /**
     * session is always sent here, even when blank.
     */
    fun sendDelete(sessionId: String) {
        send(JSONObject().put("type", "delete").put("session", sessionId))
    }

    fun sendList() { send(JSONObject().put("type", "sessions")) }

    /**
     * With ws cleared, isCurrent fails for this socket, so its own onClosed and onFailure never
     * reach the listener.
     */
    fun close() { try { ws?.close(1000, "app closed") } catch (_: Exception) {}; synchronized(this) { ws = null } }

    companion object {
        /**
         * OkHttp pings every 20 s and fails the socket if a pong does not arrive.
         */
        fun defaultClient() = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

        /** Bangun URL ws://…/ws/agent dari serverUrl HTTP(S) + session opsional. */
        fun buildAgentUrl(serverUrl: String, sessionId: String?): String? {
            val base = buildWsBase(serverUrl) ?: return null
            val query = StringBuilder()
            // Form encoding: "a b/c" becomes "a+b%2Fc".
            if (!sessionId.isNullOrBlank()) query.append("session=").append(URLEncoder.encode(sessionId, "UTF-8"))
            val q = if (query.isEmpty()) "" else "?$query"
            return "$base/ws/agent$q"
        }

        private fun buildWsBase(serverUrl: String): String? {
            val url = serverUrl.trim().trimEnd('/')
            if (url.isBlank()) return null
            return when {
                url.startsWith("https://") -> "wss://" + url.removePrefix("https://")
                url.startsWith("http://") -> "ws://" + url.removePrefix("http://")
                // ws and wss URLs pass through unchanged. A URL without a scheme gets plain ws.
                url.startsWith("wss://") || url.startsWith("ws://") -> url
                else -> "ws://$url"
            }
        }
    }
}
