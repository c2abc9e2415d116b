// Stand-in for the coding agent behind /ws/agent: no model runs here. A turn echoes the prompt back
// in a few chunks; "$ cmd" asks approval for a shell tool call that the approval reply runs for
// real; a prompt ending in "?" asks the user that question. Part of the stub server (StubServer.kt).
package com.renmera.stub

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class StubAgent(private val server: StubServer) {

    val models = listOf(
        Triple("deepseek/deepseek-v4-pro", "DeepSeek V4 Pro", "free"),
        Triple("mimo/mimo-v2.5", "MiMo v2.5", "free"),
        Triple("openai/gpt-5.6-luna", "GPT-5.6 Luna", "premium"),
    )
    private val reasoningOptions = listOf("minimal", "low", "medium", "high")

    class Session(val id: String, var cwd: String, var model: String, var reasoning: String) {
        var turnCount = 0
        @Volatile var turn: Thread? = null
        var pendingCommand: String? = null
    }
    val sessions = ConcurrentHashMap<String, Session>()
    val sockets = ConcurrentHashMap.newKeySet<WebSocket>()

    fun close() { sockets.forEach { it.close(1001, "server closing") } }

    fun listener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, JSONObject(text))
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    private fun session(frame: JSONObject): Session {
        val s = sessions[frame.optString("session")]
            ?: Session(server.nextId("s"), "", models.first().first, "medium").also { sessions[it.id] = it }
        frame.optString("model").takeIf { it.isNotBlank() }?.let { s.model = it }
        frame.optString("reasoning").takeIf { it.isNotBlank() }?.let { s.reasoning = it }
        frame.optString("cwd").takeIf { it.isNotBlank() }?.let { s.cwd = it }
        return s
    }

    private fun handle(ws: WebSocket, frame: JSONObject) {
        when (frame.optString("type")) {
            "connect" -> ws.send(ready(session(frame)))
            "sessions" -> ws.send(JSONObject().put("type", "sessions").put("sessions", JSONArray(sessions.values.sortedBy { it.id }.map {
                JSONObject().put("id", it.id).put("cwd", it.cwd).put("model", it.model).put("reasoning", it.reasoning)
                    .put("turnCount", it.turnCount).put("running", it.turn != null)
            })).toString())
            "delete" -> {
                sessions.remove(frame.optString("session"))?.turn?.interrupt()
                ws.send(JSONObject().put("type", "deleted").put("session", frame.optString("session")).toString())
            }
            "stop" -> sessions[frame.optString("session")]?.turn?.let {
                it.interrupt()
                ws.send("""{"type":"stopped"}""")
            }
            "prompt" -> {
                val s = session(frame)
                if (models.none { it.first == s.model }) {
                    ws.send(JSONObject().put("type", "error").put("status", "model_unavailable")
                        .put("message", "Model ${s.model} is not available on this server.").toString())
                    return
                }
                s.turnCount++
                s.turn = Thread { runTurn(ws, s, frame.optString("prompt")) }.apply { start() }
            }
        }
    }

    private fun ready(s: Session): String = JSONObject().put("type", "ready")
        .put("session", JSONObject().put("id", s.id).put("model", s.model).put("reasoning", s.reasoning).put("cwd", s.cwd))
        .put("defaultModel", models.first().first)
        .put("modelOptions", JSONArray(models.map { it.first }))
        .put("modelMetadata", JSONArray(models.map { (id, label, tier) ->
            JSONObject().put("id", id).put("label", label).put("tier", tier).put("available", true).put("unlimited", tier == "free")
        }))
        .put("reasoningOptions", JSONArray(reasoningOptions))
        .put("auth", server.authJson())
        .toString()

    private fun event(ws: WebSocket, ev: JSONObject) = ws.send(JSONObject().put("type", "event").put("event", ev).toString())

    private fun text(ws: WebSocket, message: String) = event(ws, JSONObject().put("type", "assistant_text").put("message", message))

    private fun runTurn(ws: WebSocket, s: Session, prompt: String) {
        try {
            ws.send("""{"type":"turn_start"}""")
            event(ws, JSONObject().put("type", "reasoning").put("text", "Membaca permintaan (${s.model}, ${s.reasoning})."))
            val pending = s.pendingCommand
            when {
                pending != null && prompt.startsWith("User menyetujui alat") -> {
                    s.pendingCommand = null
                    event(ws, JSONObject().put("type", "tool_call").put("toolName", "shell").put("toolCallId", server.nextId("c"))
                        .put("input", JSONObject().put("command", pending)))
                    val p = server.shell(pending, s.cwd).redirectErrorStream(true).start()
                    val out = p.inputStream.bufferedReader().readText()
                    val code = p.waitFor()
                    event(ws, JSONObject().put("type", "tool_result").put("output", out))
                    text(ws, "Perintah selesai (exit $code).")
                }
                pending != null && prompt.startsWith("User menolak alat") -> {
                    s.pendingCommand = null
                    text(ws, "Baik, perintah tidak dijalankan.")
                }
                prompt.startsWith("$ ") -> {
                    s.pendingCommand = prompt.removePrefix("$ ")
                    event(ws, JSONObject().put("type", "tool_call").put("toolName", "shell").put("toolCallId", server.nextId("c"))
                        .put("requiresApproval", true).put("input", JSONObject().put("command", s.pendingCommand)))
                }
                prompt.endsWith("?") -> event(ws, JSONObject().put("type", "tool_call").put("toolName", "ask_user")
                    .put("toolCallId", server.nextId("c")).put("requiresApproval", true)
                    .put("input", JSONObject().put("questions", JSONArray().put(JSONObject().put("question", prompt)
                        .put("header", "Pertanyaan").put("multiSelect", false)
                        .put("options", JSONArray().put(JSONObject().put("label", "Ya")).put(JSONObject().put("label", "Tidak")))))))
                else -> {
                    val size = (prompt.length + 2) / 3
                    prompt.chunked(size.coerceAtLeast(1)).forEach { Thread.sleep(300); text(ws, it) }
                }
            }
            ws.send("""{"type":"turn_done"}""")
        } catch (_: InterruptedException) {
            // Stopped or deleted: "stopped" was already sent, and no turn_done follows.
        } finally {
            s.turn = null
        }
    }
}
