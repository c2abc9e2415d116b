/*
 * Immutable record of one command run: id, command, working directory, status, an exit code that
 * may be null, start time and log tail.
 */
package com.renmera.terminal.data

data class BackgroundTask(
    val id: String,
    val cmd: String,
    val cwd: String,
    val status: String,
    val exitCode: Int?,
    val started: Long,
    val logTail: String,
)
