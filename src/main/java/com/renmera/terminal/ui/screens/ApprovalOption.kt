/*
 * Holds one option's label, plus a description that may be null.
 */
package com.renmera.terminal.ui.screens

data class ApprovalOption(
    val label: String,
    val description: String?,
)
