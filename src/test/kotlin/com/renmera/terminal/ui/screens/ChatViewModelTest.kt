/*
 * Drives ChatViewModel under Robolectric against a MockWebServer that plays the agent socket. The
 * fake agent answers each connect frame with a fixed ready frame and queues every other frame the
 * view model sends, so the test can inspect them. Each test points the app's serverUrl at that
 * server before building the view model. It then pushes frames through the captured agent socket
 * and polls uiState while idling the main looper, where the view model's state updates land. The
 * reconnect test instead aims at a port with no listener and steps the looper clock to time the
 * retries.
 */
package com.renmera.terminal.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renmera.terminal.RenmeraApp
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ChatViewModel's frame handling, queue rules, backoff and error texts, against a scripted agent socket. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app: RenmeraApp = ApplicationProvider.getApplicationContext()
    /**
     * Every non-connect frame from the view model, in arrival order; prompts() drains it.
     */
    private val received = LinkedBlockingQueue<JSONObject>()
    /**
     * Written on OkHttp's socket thread in onOpen and read by frame() on the test thread, hence
     * volatile; null until the view model connects.
     */
    @Volatile private var agent: WebSocket? = null
    private val ready = JSONObject("""{"type":"ready","session":{"id":"x1","model":"openai/gpt-5.6-luna"},
        "modelOptions":["openai/gpt-5.6-luna","mimo/mimo-v2.5"],"reasoningOptions":["low","high"],
        "modelMetadata":[{"id":"openai/gpt-5.6-luna","label":"Luna","tier":"premium"},{"id":"mimo/mimo-v2.5","tier":"free"}]}""")
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.url.encodedPath != "/ws/agent") MockResponse.Builder().code(404).build()
                else MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { agent = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        val frame = JSONObject(text)
                        if (frame.optString("type") == "connect") webSocket.send(ready.toString()) else received.add(frame)
                    }
                    // Echoes the close back so the socket finishes closing when the view model
                    // closes its side.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
                }).build()
        }
    }
    private lateinit var vm: ChatViewModel
    private val state get() = vm.uiState.value

    @After fun tearDown() { server.close() }

    /**
     * Polls cond every 10 ms for up to 10 s, idling the main looper first each time so posted
     * state updates apply; on timeout the message includes the current state.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: $state")
            Thread.sleep(10)
        }
    }

    /**
     * serverUrl must be set before the view model is built, since it connects with no further
     * call; returns once the ready frame's session id x1 shows in state.
     */
    private fun start() {
        server.start()
        app.settings.serverUrl = "http://127.0.0.1:${server.port}"
        vm = ChatViewModel(app)
        until("ready") { state.sessionId == "x1" }
    }

    /**
     * Sends as the agent; throws while no socket has opened, so usable only after the view model
     * has connected.
     */
    private fun frame(json: String) = agent!!.send(json)
    private fun sys() = state.messages.filter { it.role == "sys" }.map { it.text }
    /**
     * Drains received, so each call sees only frames that arrived since the last call; stop and
     * other frame types are dropped.
     */
    private fun prompts(): List<String> = generateSequence { received.poll() }.filter { it.optString("type") == "prompt" }
        .map { it.getString("prompt") }.toList()

    @Test
    fun readyAndErrorFramesResolveModelsAndFallBack() {
        start()
        assertEquals("openai/gpt-5.6-luna", state.model)
        assertEquals(listOf("low", "high"), state.reasoningOptions)
        assertEquals(ChatStatus.Connected, state.status)

        // Premium slot taken: the view model falls back to the only free-tier model in the ready
        // metadata and stores it as preferred; the limits line takes premium=1, unlimited=0 and
        // resetAt from sessionCounts.
        frame("""{"type":"error","status":"premium_slot_taken","limits":{"sessionCounts":{"premium":1,"unlimited":0,"resetAt":"soon"}}}""")
        until("fallback") { state.model == "mimo/mimo-v2.5" }
        assertTrue(sys().any { it.startsWith("⚠ Another tab is using a premium model") })
        assertTrue(sys().contains("limits: premium=1 unlimited=0 (free: soon)"))
        assertEquals("mimo/mimo-v2.5", app.settings.preferredModel)

        // A free pick is not switched again.
        frame("""{"type":"error","status":"model_unavailable","message":"nope"}""")
        until("second error") { sys().contains("⚠ nope") }
        assertEquals(1, sys().count { it.startsWith("→ Automatically switched") })
    }

    @Test
    fun turnAndAgentErrorsBecomeShortTexts() {
        start()
        vm.sendPrompt("a")
        frame("""{"type":"admission","status":"trying","model":"m"}""")
        until("admission") { state.statusLine == "requesting a free session (m)…" }
        // A 401 in the turn output becomes the sign-in text instead of the raw message, and ends
        // the run.
        frame("""{"type":"turn_done","output":{"type":"error","statusCode":401,"message":"raw"}}""")
        until("turn error") { !state.running }
        assertEquals("gagal", state.statusLine)
        assertTrue(sys().contains("turn error: Your Renmera session expired. Sign in again in the Accounts tab."))

        frame("""{"type":"error","message":"AI_APICallError: bad gateway\n    at x.y(z)"}""")
        frame("""{"type":"error","status":"run_error","message":"line one\n    at stack"}""")
        frame("""{"type":"error","status":"aborted"}""")
        // Four system messages: the turn error above plus one per error frame.
        until("errors") { sys().size == 4 }
        // API call errors get a fixed text, run_error keeps only its first line, and aborted with
        // no message gets a fixed text.
        assertEquals(listOf(
            "⚠ Failed to call the Renmera API (HTTP error). Try again or switch models.",
            "⚠ line one",
            "⚠ Turn stopped or connection lost.",
        ), sys().drop(1))
        // authMessage keeps the raw API error text; the later run_error and aborted frames leave
        // it unchanged.
        assertEquals("AI_APICallError: bad gateway\n    at x.y(z)", state.authMessage)
    }

    @Test
    fun queueWaitsWhilePausedAndARetriedItemRunsOnce() {
        start()
        vm.sendPrompt("a")
        vm.sendPrompt("b")
        vm.pauseQueue()
        frame("""{"type":"turn_done"}""")
        until("a done") { !state.running }
        // While paused, b stays queued after a's turn_done instead of being sent.
        assertEquals(listOf("queued"), state.queue.map { it.status })
        vm.resumeQueue()
        // Checked without until: resuming starts b at once.
        assertEquals(listOf("running"), state.queue.map { it.status })
        // The fake agent only records the stop frame, so the cleared running flag and stopped
        // status come from the view model itself.
        vm.stop()
        assertEquals(listOf("stopped"), state.queue.map { it.status })
        assertFalse(state.running)

        // Retried while idle, b runs once more; the turn's end settles it instead of starting it again.
        vm.retryFromQueue(state.queue[0].id)
        frame("""{"type":"turn_done"}""")
        until("queue settled") { !state.running && state.queue.isEmpty() }
        // Real wait, so any extra prompt frame has time to reach received before it is drained.
        Thread.sleep(200)
        assertEquals(listOf("a", "b", "b"), prompts())
    }

    @Test
    fun reconnectBacksOffAndCountsAttempts() {
        // Binds a free port and closes it at once, leaving a port with no listener so every
        // connect fails.
        val closed = ServerSocket(0).use { it.localPort }
        app.settings.serverUrl = "http://127.0.0.1:$closed"
        vm = ChatViewModel(app)
        val looper = shadowOf(Looper.getMainLooper())
        until("first failure") { state.error != null }
        assertFalse(state.error!!.startsWith("Gagal"))
        // Retry n is due 1000 × 2^(n-2) ms after the last failure: 1 s, 2 s, then 4 s.
        for ((attempt, waitMs) in listOf(2 to 1000L, 3 to 2000L, 4 to 4000L)) {
            // Moves the main looper clock to 50 ms short of the due retry.
            looper.idleFor(Duration.ofMillis(waitMs - 50))
            // The real sleep gives an early attempt time to fail and post its error before the
            // check.
            Thread.sleep(200); looper.idle()
            assertFalse(state.error!!.startsWith("Gagal terhubung (percobaan $attempt)"))
            // Crossing the delay should start attempt n, whose failure the next line waits for.
            looper.idleFor(Duration.ofMillis(50))
            until("attempt $attempt") { state.error!!.startsWith("Gagal terhubung (percobaan $attempt)") }
            assertEquals(ChatStatus.Reconnecting, state.status)
        }
    }
}
