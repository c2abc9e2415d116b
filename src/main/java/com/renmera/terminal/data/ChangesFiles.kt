package com.renmera.terminal.data

/**
 * totalPatch joins items in list order; an empty list yields an empty string.
 */
data class ChangesFiles(
    val cwd: String,
    val items: List<FileChange>,
) {
    // Files without a patch get a bare diff header so they still show up in the combined patch.
    val totalPatch: String
        get() = items.joinToString("\n") { it.patch.ifBlank { "diff --git a/${it.file} b/${it.file}\n--- a/${it.file}\n+++ b/${it.file}\n" } }
}
