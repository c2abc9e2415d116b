/*
 * One listing item: its name, its path, and a flag that marks directories.
 */
package com.renmera.terminal.data

data class DirEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
)
