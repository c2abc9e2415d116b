package com.renmera.terminal.ui.screens

/**
 * Metadata for one model option; usedTabs and maxTabs are null when the server leaves them out.
 */
data class ModelInfo(
    val id: String,
    val label: String,
    val tier: String,
    val available: Boolean,
    val usedTabs: Int?,
    val maxTabs: Int?,
    val unlimited: Boolean,
)
