/*
 * Application object that owns the lazily built SettingsStore, seeds its defaults at process
 * start, and saves each chosen project path as the working directory before announcing it on a
 * shared flow.
 */
package com.renmera.terminal

import android.app.Application
import com.renmera.terminal.data.SettingsStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class RenmeraApp : Application() {
    val settings by lazy { SettingsStore(this) }

    /**
     * Four extra buffer slots let tryEmit succeed while collectors lag; with no subscribers the
     * emitted path is simply dropped.
     */
    private val _projectChanges = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val projectChanges: SharedFlow<String> = _projectChanges.asSharedFlow()

    fun emitProject(path: String) {
        // Blank paths change neither the saved directory nor listeners.
        if (path.isBlank()) return
        settings.workingDir = path
        _projectChanges.tryEmit(path)
    }

    override fun onCreate() {
        super.onCreate()
        settings.seedDefaultsIfNeeded()
    }
}
