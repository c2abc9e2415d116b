/*
 * Describes one question by index, text, optional header, multiSelect flag and its options.
 */
package com.renmera.terminal.ui.screens

data class ApprovalQuestion(
    val index: Int,
    val question: String,
    val header: String?,
    val multiSelect: Boolean,
    val options: List<ApprovalOption>,
)
