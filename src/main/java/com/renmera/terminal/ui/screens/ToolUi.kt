package com.renmera.terminal.ui.screens

/**
 * One tool row under an assistant message; status is "running" until its result arrives.
 */
data class ToolUi(
    val name: String,
    val status: String,
    val detail: String,
)
