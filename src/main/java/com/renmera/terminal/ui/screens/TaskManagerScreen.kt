package com.renmera.terminal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmera.terminal.RenmeraApp
import com.renmera.terminal.data.ApiClient
import com.renmera.terminal.data.BackgroundTask
import com.renmera.terminal.ui.components.GlassButton
import com.renmera.terminal.ui.components.GlassIconButton
import com.renmera.terminal.ui.components.GlassTextField
import com.renmera.terminal.ui.components.GlassTopBar
import com.renmera.terminal.ui.theme.GlassBackground
import com.renmera.terminal.ui.theme.GlassCard
import com.renmera.terminal.ui.theme.GlassError
import com.renmera.terminal.ui.theme.GlassPrimary
import com.renmera.terminal.ui.theme.GlassSuccess
import com.renmera.terminal.ui.theme.GlassTextDim
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TaskManagerScreen(modifier: Modifier = Modifier) {
    // This throws if the application object is not a RenmeraApp.
    val app = LocalContext.current.applicationContext as RenmeraApp
    val settings = app.settings
    var tasks by remember { mutableStateOf<List<BackgroundTask>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showNewTaskDialog by remember { mutableStateOf(false) }
    var expandedTaskId by remember { mutableStateOf<String?>(null) }
    var refreshTick by remember { mutableStateOf(0) }
    // Created once, with the URL and token read at first composition. Later changes to serverUrl
    // or authToken are not seen until this screen leaves composition and is composed again.
    val api = remember { ApiClient(settings.serverUrl, settings.authToken) }
    val scope = rememberCoroutineScope()

    // Poll tasks every 3 seconds; a new refreshTick restarts the loop with a fetch right away.
    LaunchedEffect(refreshTick) {
        // Runs until the screen leaves composition, which cancels the effect at delay or at a
        // suspending call. The 3000 ms wait is counted after each request ends, so requests never
        // overlap.
        while (true) {
            isLoading = true
            try {
                // On failure the previous list is kept, so stale tasks stay on screen under the
                // error line.
                tasks = api.getTasks()
                error = null
            } catch (e: Exception) {
                // An exception with no message leaves error null, so no error line is shown for
                // that failure.
                error = e.message
            } finally {
                isLoading = false
            }
            delay(3000)
        }
    }

    GlassBackground {
        Column(modifier.fillMaxSize().statusBarsPadding()) {
            GlassTopBar(title = "Background Tasks", subtitle = "${tasks.size} task(s)") {
                // Restarts the polling loop, which fetches at once; the spinner shows only while
                // the list is empty.
                GlassIconButton(Icons.Default.Refresh, "Refresh", { refreshTick++ })
                Spacer(Modifier.width(8.dp))
                GlassIconButton(Icons.Default.Add, "New Task", { showNewTaskDialog = true })
            }

            // The spinner appears only while there is nothing to show, so a reload every 3 s does
            // not hide a list that is already visible.
            if (isLoading && tasks.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = GlassPrimary)
                }
            }

            error?.let {
                Text(
                    "Error: $it",
                    color = GlassError,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            ) {
                // No item key is given. Expansion is tracked by task id, so the open card follows
                // its task when the list order changes between polls.
                items(tasks) { task ->
                    TaskItem(
                        task = task,
                        isExpanded = expandedTaskId == task.id,
                        onToggleExpand = {
                            expandedTaskId = if (expandedTaskId == task.id) null else task.id
                        },
                        onKill = {
                            scope.launch {
                                // A failure shows on the error line. The task's status changes
                                // only when a later poll returns it.
                                try {
                                    api.killTask(task.id)
                                } catch (e: Exception) {
                                    error = e.message
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    // New task dialog
    if (showNewTaskDialog) {
        // These are remembered inside the if block, so both fields reset to empty each time the
        // dialog opens.
        var cmd by remember { mutableStateOf("") }
        var cwd by remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showNewTaskDialog = false },
            title = { Text("New Background Task", color = Color.White) },
            text = {
                Column {
                    GlassTextField(
                        value = cmd,
                        onValueChange = { cmd = it },
                        placeholder = "Command",
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                    GlassTextField(
                        value = cwd,
                        onValueChange = { cwd = it },
                        placeholder = "Working dir (optional)",
                    )
                }
            },
            confirmButton = {
                GlassButton(
                    text = "Start",
                    onClick = {
                        scope.launch {
                            // The dialog closes without waiting for this request. A failure shows
                            // on the error line, and a started task appears only after a later poll.
                            try {
                                // A blank working dir is sent as null rather than an empty string.
                                api.startTask(cmd.trim(), cwd.trim().takeIf { it.isNotBlank() })
                            } catch (e: Exception) {
                                error = e.message
                            }
                        }
                        showNewTaskDialog = false
                    },
                    modifier = Modifier.width(100.dp),
                )
            },
            dismissButton = {
                GlassButton(
                    text = "Cancel",
                    onClick = { showNewTaskDialog = false },
                    modifier = Modifier.width(100.dp),
                    gradientColors = listOf(Color.White.copy(alpha=0.1f), Color.White.copy(alpha=0.05f)),
                )
            },
            containerColor = Color(0xFF1C2340),
            titleContentColor = Color.White,
            textContentColor = Color.White,
        )
    }
}

@Composable
private fun TaskItem(
    task: BackgroundTask,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onKill: () -> Unit,
) {
    // Any status other than these three, including an empty one, uses the dim color.
    val statusColor = when (task.status) {
        "running" -> GlassPrimary
        "exited" -> GlassSuccess
        "error" -> GlassError
        else -> GlassTextDim
    }

    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status indicator
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(50))
                        .background(statusColor)
                )
                Spacer(Modifier.width(12.dp))

                // Command
                Text(
                    text = task.cmd,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // Status label
                Text(
                    text = task.status.uppercase(),
                    color = statusColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(statusColor.copy(alpha=0.15f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }

            // The working-dir line is left out when the path is blank.
            if (task.cwd.isNotBlank()) {
                Text(
                    task.cwd,
                    color = GlassTextDim,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            if (isExpanded) {
                Spacer(Modifier.height(12.dp))
                // The log box is left out when the tail is blank. Both spacers still show, so an
                // expanded card keeps its height.
                if (task.logTail.isNotBlank()) {
                    GlassCard(Modifier.fillMaxWidth(), cornerRadius = 12.dp) {
                        Text(
                            task.logTail,
                            color = GlassTextDim,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Kill is offered only for tasks whose status is exactly "running".
                if (task.status == "running") {
                    GlassButton(
                        text = "Kill Task",
                        onClick = onKill,
                        modifier = Modifier.fillMaxWidth(),
                        gradientColors = listOf(GlassError.copy(alpha=0.3f), GlassError.copy(alpha=0.15f)),
                    )
                }
            }

            // Expand toggle
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                GlassIconButton(
                    if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    if (isExpanded) "Collapse" else "Expand",
                    onToggleExpand,
                )
            }
        }
    }
}
