/*
 * Holds one tool call's name, argument string and approval flag; questions default to an empty
 * list when omitted.
 */
package com.renmera.terminal.ui.screens

data class ApprovalItem(
    val id: Long,
    val toolCallId: String,
    val toolName: String,
    val args: String,
    val requiresApproval: Boolean,
    val questions: List<ApprovalQuestion> = emptyList(),
)
