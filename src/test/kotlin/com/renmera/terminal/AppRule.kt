/*
 * A JUnit rule that gives each test a fresh stub server and a launched MainActivity, plus a way to
 * wait on them. before resets the process-wide view model factory, starts the stub, and writes its
 * URL and an empty token into settings. It then runs the optional hook and launches the activity,
 * so the app's first connect already targets the stub. after closes the activity before stopping
 * the stub.
 */
package com.renmera.terminal

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renmera.stub.StubServer
import com.renmera.terminal.ui.screens.ChatViewModel
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the stub server on a free loopback port, points the app's settings at it, then MainActivity. */
class AppRule(private val before: (RenmeraApp, String) -> Unit = { _, _ -> }) : ExternalResource() {
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(MainThreadDispatcher())
    val stub = StubServer()
    lateinit var url: String
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: RenmeraApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // lifecycle keeps one AndroidViewModelFactory per process, holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        url = stub.start()
        app.settings.serverUrl = url
        app.settings.authToken = ""
        before(app, url)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    override fun after() { scenario.close(); stub.stop() }

    // Looks up the ChatViewModel on every access through the activity's own provider, so it is the
    // same instance the screens use.
    val vm: ChatViewModel get() {
        var vm: ChatViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
        return vm!!
    }

    /** Runs the main looper (advancing its clock for the app's delays) until [cond] holds. */
    fun until(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        // The deadline is in nanoseconds; the 15 000 ms default becomes 15 000 000 000 ns.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            compose.waitForIdle()
            if (cond()) return
            if (System.nanoTime() > end) {
                throw AssertionError("timed out waiting for $what: ${vm.uiState.value}")
            }
            // Each round lets Compose settle, then moves the looper clock 100 ms so that delayed
            // posts fire, and sleeps 20 ms of real time so that answers from network threads can
            // arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
