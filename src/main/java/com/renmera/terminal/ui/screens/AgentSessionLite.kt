/*
 * Immutable session snapshot with id, directory, optional model and reasoning, turn count and
 * running flag.
 */
package com.renmera.terminal.ui.screens

data class AgentSessionLite(
    val id: String,
    val cwd: String,
    val model: String?,
    val reasoning: String?,
    val turnCount: Int,
    val running: Boolean,
)
