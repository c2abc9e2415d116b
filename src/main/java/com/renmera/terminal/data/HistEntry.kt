/*
 * A command string paired with its timestamp, stored as a Long.
 */
package com.renmera.terminal.data

data class HistEntry(
    val command: String,
    val ts: Long,
)
