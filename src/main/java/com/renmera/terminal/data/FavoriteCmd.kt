/*
 * Pairs a label with the command string it stands for.
 */
package com.renmera.terminal.data

data class FavoriteCmd(
    val label: String,
    val command: String,
)
