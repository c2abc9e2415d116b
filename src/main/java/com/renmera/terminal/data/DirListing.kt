/*
 * A directory's path, its parent path, and the entries it contains.
 */
package com.renmera.terminal.data

data class DirListing(
    val path: String,
    val parent: String,
    val entries: List<DirEntry>,
)
