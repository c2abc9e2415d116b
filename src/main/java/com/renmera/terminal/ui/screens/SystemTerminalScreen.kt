/*
 * Builds the shell-command screen, which sends a typed command to the server's streaming terminal
 * API and shows the combined stdout and stderr as it arrives. Favorites and history come from the
 * same client when the screen first composes, and each run refreshes the history. Tapping a
 * favorite or history entry only fills the input box; the Run button trims the text, sends
 * commands that ApiClient.isDestructive flags to a confirmation dialog, and runs the rest through
 * run(). The running flag and activeRunId tie the Run/Stop button, the abort call and the stream's
 * lifetime together.
 */
package com.renmera.terminal.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmera.terminal.RenmeraApp
import com.renmera.terminal.data.ApiClient
import com.renmera.terminal.data.FavoriteCmd
import com.renmera.terminal.data.HistEntry
import com.renmera.terminal.ui.components.GlassButton
import com.renmera.terminal.ui.theme.GlassCard
import com.renmera.terminal.ui.components.GlassIconButton
import com.renmera.terminal.ui.components.GlassTextField
import com.renmera.terminal.ui.components.GlassTopBar
import com.renmera.terminal.ui.theme.GlassBackground
import com.renmera.terminal.ui.theme.GlassError
import com.renmera.terminal.ui.theme.GlassSuccess
import com.renmera.terminal.ui.theme.GlassTextDim
import kotlinx.coroutines.launch

/**
 * System terminal — runs shell commands through the streaming terminal API.
 * History & favorites are loaded from the server.
 */
@Composable
fun SystemTerminalScreen() {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RenmeraApp
    // Keyed on nothing, so the client keeps the server URL and token read at first composition
    // until this composable leaves the tree.
    val api = remember { ApiClient(app.settings.serverUrl, app.settings.authToken) }
    val scope = rememberCoroutineScope()

    // Only the typed command is saveable; output, exit code and lists live in plain remember and
    // start over when the composition is recreated.
    var command by rememberSaveable { mutableStateOf("") }
    var output by remember { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    var exitCode by remember { mutableStateOf<Int?>(null) }
    var confirmCmd by remember { mutableStateOf<String?>(null) }
    var history by remember { mutableStateOf<List<HistEntry>>(emptyList()) }
    var favorites by remember { mutableStateOf<List<FavoriteCmd>>(emptyList()) }
    // Set by the stream's onRunId callback and cleared when the run ends, so abort() has an id
    // only while a run is in flight.
    var activeRunId by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this load run once per entry into the composition; the history list is
    // reversed from the order the server returns it.
    LaunchedEffect(Unit) {
        favorites = api.getFavorites()
        history = api.getHistory().reversed()
    }

    // Guards with the running flag so a second tap cannot start an overlapping stream, then resets
    // the output and exit code before the coroutine starts.
    fun run(cmd: String) {
        if (running) return
        running = true
        output = ""
        exitCode = null
        scope.launch {
            // The command is recorded and the history reloaded before the stream opens, so it
            // shows in the list even if the run later fails.
            api.appendHistory(cmd)
            history = api.getHistory().reversed()

            try {
                // Both output streams append to the same string in arrival order, so stderr lines
                // are interleaved with stdout rather than kept apart.
                api.streamTerminal(
                    command = cmd, cwd = app.settings.workingDir,
                    onRunId = { activeRunId = it },
                    onStdout = { output = output + it },
                    onStderr = { output = output + it },
                    onExit = { code -> exitCode = code },
                )
                // If the stream returns without ever calling onExit, the run is shown as exit 0.
                if (exitCode == null) exitCode = 0
            } catch (e: Exception) {
                output = output + "\n[error] ${e.message}"
                exitCode = -1
            } finally {
                running = false
                activeRunId = null
            }
        }
    }

    // Does nothing until the server has reported a run id; the stream itself finishes through
    // run()'s finally block, not here.
    fun abort() {
        val id = activeRunId ?: return
        scope.launch { api.abortTerminal(id) }
    }

    GlassBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp),
        ) {
            GlassTopBar(title = "Terminal", subtitle = "System commands — no PTY")
            Spacer(Modifier.height(6.dp))

            // Favorites quick-row
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A favorite fills the command box but never starts it, and the tap is ignored
                // while a run is active.
                items(favorites) { fav ->
                    GlassCard(onClick = { if (!running) command = fav.command }) {
                        Text(
                            fav.label,
                            fontSize = 11.sp,
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Equal min and max heights pin the box to 90dp, and the inner vertical scroll lets
            // longer multi-line commands scroll inside it.
            GlassTextField(
                value = command,
                onValueChange = { command = it },
                label = "git pull / ./gradlew build / adb connect …",
                singleLine = false,
                modifier = Modifier.heightIn(min = 90.dp, max = 90.dp).verticalScroll(rememberScrollState()),
            )

            Spacer(Modifier.height(8.dp))
            Row {
                if (running) {
                    GlassButton("Stop run", { abort() }, Modifier.weight(1f))
                } else {
                    GlassButton("Run", {
                        val cmd = command.trim()
                        if (cmd.isNotEmpty()) {
                            // A command flagged as destructive is parked in confirmCmd, which
                            // opens the dialog below, instead of running at once.
                            if (ApiClient.isDestructive(cmd)) confirmCmd = cmd
                            else run(cmd)
                        }
                    }, Modifier.weight(1f))
                }
                Spacer(Modifier.width(16.dp))
                // Copies the whole current output, including any appended error line, as plain
                // text; if the clipboard service is unavailable the safe call makes it a no-op.
                GlassIconButton(
                    Icons.Default.ContentCopy,
                    "Copy",
                    onClick = {
                        val clip = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                            as? ClipboardManager
                        clip?.setPrimaryClip(ClipData.newPlainText("terminal output", output))
                    },
                )
            }

            if (exitCode != null) {
                // Copied into a local val because the delegated state property cannot be
                // smart-cast; for example, 0 is drawn in the success colour, while 1 or -1 uses
                // the error colour.
                val code = exitCode
                Text(
                    "[exit $code]",
                    color = if (code == 0) GlassSuccess else GlassError,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Spacer(Modifier.height(6.dp))
            // Output terminal box
            Box(
                Modifier.fillMaxWidth().weight(1f).clip(
                    RoundedCornerShape(12.dp)
                ).background(Color.Black.copy(alpha = 0.3f)).padding(10.dp).verticalScroll(rememberScrollState()),
            ) {
                // A blank output, including whitespace-only output, shows the dim placeholder
                // instead of empty space.
                Text(
                    output.ifBlank { "Output akan muncul di sini" },
                    color = if (output.isBlank()) GlassTextDim else Color.White,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            Spacer(Modifier.height(8.dp))
            if (history.isNotEmpty()) {
                Text(
                    "History",
                    color = GlassTextDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                // Capped at 160dp so a long history scrolls within its own list rather than
                // pushing the output box off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 160.dp)) {
                    items(history) { h ->
                        GlassCard(
                            onClick = { if (!running) command = h.command },
                            modifier = Modifier.padding(vertical = 2.dp),
                        ) {
                            Text(
                                h.command,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 11.sp,
                                color = Color.White,
                            )
                            // The entry's ts is handed to java.util.Date, which reads it as
                            // milliseconds since the epoch, and formatted with the device's
                            // default locale.
                            Text(java.text.DateFormat.getDateTimeInstance().format(java.util.Date(h.ts)), color = GlassTextDim, fontSize = 9.sp)
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the background column so it floats over the whole screen; Run clears
    // confirmCmd before calling run(), and run() still refuses if another run is active.
    if (confirmCmd != null) {
        AlertDialog(
            onDismissRequest = { confirmCmd = null },
            confirmButton = { TextButton({ val c = confirmCmd!!; confirmCmd = null; run(c) }) { Text("Run") } },
            dismissButton = { TextButton({ confirmCmd = null }) { Text("Cancel") } },
            title = { Text("Confirm dangerous command") },
            text = { Text("Perintah ini tampak destruktif:\n\n$confirmCmd\n\nJalankan?") },
        )
    }
}
