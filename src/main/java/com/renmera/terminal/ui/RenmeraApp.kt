package com.renmera.terminal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renmera.terminal.Screen
import com.renmera.terminal.ui.screens.ChangesScreen
import com.renmera.terminal.ui.screens.ChatScreen
import com.renmera.terminal.ui.screens.FileExplorerScreen
import com.renmera.terminal.ui.screens.SystemTerminalScreen
import com.renmera.terminal.ui.screens.TaskManagerScreen
import com.renmera.terminal.ui.theme.GlassBackground
import com.renmera.terminal.ui.theme.GlassPrimary
import com.renmera.terminal.ui.theme.GlassSurface
import com.renmera.terminal.ui.theme.GlassTextDim
import com.renmera.terminal.ui.theme.RenmeraTheme

/** The app shell: one bottom-bar tab per [Screen]. */
@Composable
fun RenmeraApp() {
    RenmeraTheme {
        var screen by rememberSaveable { mutableStateOf(Screen.Chat) }
        Scaffold(
            containerColor = GlassBackground,
            bottomBar = {
                NavigationBar(containerColor = GlassSurface) {
                    Screen.entries.forEach { s ->
                        NavigationBarItem(
                            selected = screen == s,
                            onClick = { screen = s },
                            icon = { Icon(s.icon, contentDescription = null) },
                            label = { Text(s.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = GlassPrimary, selectedTextColor = GlassPrimary,
                                unselectedIconColor = GlassTextDim, unselectedTextColor = GlassTextDim,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            // The screens pad for the status bar themselves, so only the bottom bar is kept clear.
            Box(Modifier.padding(bottom = padding.calculateBottomPadding())) {
                when (screen) {
                    Screen.Chat -> ChatScreen()
                    Screen.Files -> FileExplorerScreen()
                    Screen.Tasks -> TaskManagerScreen()
                    Screen.Changes -> ChangesScreen()
                    Screen.Terminal -> SystemTerminalScreen()
                }
            }
        }
    }
}
