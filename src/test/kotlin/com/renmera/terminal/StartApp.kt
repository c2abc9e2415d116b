/*
 * Runs the app with native graphics for viewing by hand. It sets the server URL and token from
 * system properties, falling back to a local port and an empty token, then launches MainActivity.
 * It clicks each Screen tab in order, lets each one settle for three seconds of wall time, and
 * saves the window as a PNG.
 */
package com.renmera.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here: MainActivity under Robolectric, pointed at -Drenmera.serverUrl (and
 * -Drenmera.token), then a PNG of each tab under target/screens/. Not part of `mvn test`; the README
 * gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(MainThreadDispatcher())

    /**
     * Idles Compose and the main looper every 50 ms until ms of real time have passed, so that
     * network answers have time to arrive; unlike AppRule.until, it does not move the looper clock
     * forward.
     */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun start() {
        val app: RenmeraApp = ApplicationProvider.getApplicationContext()
        // Settings are written before launch, so the first connect already uses them.
        app.settings.serverUrl = System.getProperty("renmera.serverUrl", "http://127.0.0.1:8788")
        app.settings.authToken = System.getProperty("renmera.token", "")
        val out = File("target/screens").apply { mkdirs() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Screen.entries.forEach { screen ->
                compose.onNode(hasText(screen.label) and hasClickAction()).performClick()
                settle(3000)
                scenario.onActivity {
                    val view = it.window.decorView
                    // The bitmap takes the decor view's measured size; at 360x640 dp and xhdpi,
                    // that is 720x1280 pixels.
                    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bmp))
                    // Files are numbered from 1 in tab order, so the first tab becomes
                    // 1-<label>.png.
                    val file = File(out, "${screen.ordinal + 1}-${screen.label}.png")
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    file.outputStream().use { s -> bmp.compress(Bitmap.CompressFormat.PNG, 100, s) }
                    println("screen: ${file.path}")
                }
            }
        }
    }
}
