/*
 * Immutable value holding a cwd, a list of file strings and an integer length.
 */
package com.renmera.terminal.data

data class WorkspaceInstructions(val cwd: String, val files: List<String>, val length: Int)
