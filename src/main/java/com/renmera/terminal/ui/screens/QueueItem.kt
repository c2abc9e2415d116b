package com.renmera.terminal.ui.screens

/**
 * A prompt waiting its turn; status is queued, running, stopped, success or failed.
 */
data class QueueItem(
    val id: Long,
    val prompt: String,
    val status: String,
    val summary: String? = null,
)
