/*
 * Message with id, role and text; tools and reasoning default to empty when omitted.
 */
package com.renmera.terminal.ui.screens

data class ChatMsg(
    val id: Long,
    val role: String,
    val text: String,
    val tools: List<ToolUi> = emptyList(),
    val reasoning: String = "",
)
