/*
 * Fixed set of app screens. Each constant pairs a display label with a filled Material icon.
 * Declaration order, from Chat to Terminal, is the order that entries and ordinal give.
 */
package com.renmera.terminal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Commit
import androidx.compose.material.icons.filled.FolderCopy
import androidx.compose.material.icons.filled.ModeComment
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/** App screens, each with its label and icon. */
enum class Screen(val label: String, val icon: ImageVector) {
    /**
     * Inserting a constant before another shifts the ordinals of every constant after it.
     */
    Chat("Chat", Icons.Default.ModeComment),
    Files("Files", Icons.Default.FolderCopy),
    Tasks("Tasks", Icons.Default.PendingActions),
    Changes("Changes", Icons.Default.Commit),
    Terminal("Terminal", Icons.Default.Terminal),
}
