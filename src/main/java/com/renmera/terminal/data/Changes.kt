/*
 * Pairs a working directory with its status text and diff text.
 */
package com.renmera.terminal.data

data class Changes(
    val cwd: String,
    val status: String,
    val diff: String,
)
