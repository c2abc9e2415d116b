// TestDispatcher's constructor is internal to kotlinx-coroutines-test; the compose rule takes only a TestDispatcher.
@file:Suppress("INVISIBLE_REFERENCE")

package com.renmera.terminal

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The compose rule's dispatcher for the app's effects. Its default runs an effect on the thread that
 * resumes it, so an answer on an IO thread ran the next frame there, beside the main thread's
 * measuring. This one runs every block on the main thread, as the device does: at once (queued
 * behind the ones running) when dispatched there, posted to the main looper from any other thread.
 */
class MainThreadDispatcher : TestDispatcher() {
    /**
     * Kept only to satisfy TestDispatcher; dispatch below never consults it.
     */
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Blocks dispatched while another one runs are appended here and drained by the same loop, so
     * they run in order rather than nested.
     */
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Off the main thread, the call re-enters itself from a main-looper post, so the queue is
        // only ever touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { dispatch(context, block) }; return }
        queue.addLast(block)
        if (running) return
        running = true
        // Resetting in finally means a block that throws does not leave later dispatches stuck
        // behind the flag.
        try { while (queue.isNotEmpty()) queue.removeFirst().run() } finally { running = false }
    }
}
