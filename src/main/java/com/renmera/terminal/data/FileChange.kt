/*
 * One file's status and patch; when the patch is blank, ChangesFiles.totalPatch substitutes a bare
 * diff header for that file.
 */
package com.renmera.terminal.data

data class FileChange(
    val file: String,
    val status: String,
    val patch: String,
)
