/*
 * Holds one command's exit code alongside its stdout and stderr text.
 */
package com.renmera.terminal.data

data class CommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
