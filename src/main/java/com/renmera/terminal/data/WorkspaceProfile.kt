/*
 * Immutable value pairing a directory path with optional model and reasoning strings and a Long
 * updatedAt.
 */
package com.renmera.terminal.data

data class WorkspaceProfile(
    val cwd: String,
    val model: String?,
    val reasoning: String?,
    val updatedAt: Long,
)
