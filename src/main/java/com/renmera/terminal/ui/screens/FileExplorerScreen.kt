/*
 * Browses a server's file system, loading directory listings and file contents through ApiClient,
 * and lets the user pick a folder as the chat project. FileExplorerScreen keeps all of its state
 * in remembered Compose variables. Changing currentPath or refreshTick restarts a LaunchedEffect
 * that loads the listing. Setting viewingFile swaps the list for a text viewer that reads the file
 * once. parentOf normalises Unix and Windows-style paths to pick the up-button target and to
 * decide whether drive chips appear, and FileItem renders one row and reports taps back so the
 * screen can descend into a folder or open a file.
 */
package com.renmera.terminal.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import com.renmera.terminal.data.DirEntry
import com.renmera.terminal.data.getDirs
import com.renmera.terminal.ui.components.GlassIconButton
import com.renmera.terminal.ui.components.GlassTextField
import com.renmera.terminal.ui.components.GlassTopBar
import com.renmera.terminal.ui.theme.GlassBackground
import com.renmera.terminal.ui.theme.GlassCard
import com.renmera.terminal.ui.theme.GlassPrimary
import com.renmera.terminal.ui.theme.GlassSuccess
import com.renmera.terminal.ui.theme.GlassTextDim

/**
 * Reads settings from the application object cast to RenmeraApp, so the cast throws a
 * ClassCastException if the app's application class is anything else.
 */
@Composable
fun FileExplorerScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val app = context.applicationContext as RenmeraApp
    val settings = app.settings

    // Starts at the configured default path; a successful load may replace it with the server's
    // spelling of the same path.
    var currentPath by remember { mutableStateOf(settings.defaultExplorePath) }
    var entries by remember { mutableStateOf<List<DirEntry>>(emptyList()) }
    var fileContent by remember { mutableStateOf<String?>(null) }
    var viewingFile by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on currentPath, so the text field resets to the new location on every navigation and
    // discards any half-typed edit.
    var pathInput by remember(currentPath) { mutableStateOf(currentPath) }
    var projectNotice by remember { mutableStateOf<String?>(null) }
    // Only the refresh button changes this. Its value has no meaning; it gives the loading effect
    // a changing key even when the path stays the same.
    var refreshTick by remember { mutableStateOf(0) }

    // Built once with the server URL and token read at that moment. remember has no keys here, so
    // later changes to those settings are not seen until the screen leaves and re-enters
    // composition.
    val apiClient = remember { ApiClient(settings.serverUrl, settings.authToken) }
    // Compares exact strings, so "/home/me" and "/home/me/" count as different projects.
    val isCurrentProject = currentPath.isNotBlank() && currentPath == settings.workingDir

    // Runs again whenever the path or refresh tick changes, cancelling any load still in flight.
    // If the server answers with a different spelling of the path, assigning it to currentPath
    // restarts this effect once; the second result matches, so it stops there.
    LaunchedEffect(currentPath, refreshTick) {
        // Every load closes any open file view.
        isLoading = true; error = null; fileContent = null; viewingFile = null
        try {
            val dir = apiClient.getDirs(currentPath)
            entries = dir.entries
            currentPath = dir.path
            pathInput = dir.path
        } catch (e: Exception) {
            // On failure the previous entries stay in place, so the list still shows the last
            // directory that loaded, with the error text above it.
            error = e.message
        } finally {
            isLoading = false
        }
    }

    GlassBackground {
        Column(
            modifier = modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header with optional "use as project" action.
            GlassTopBar(
                title = if (viewingFile != null) "File Viewer" else "File Explorer",
                subtitle = viewingFile?.substringAfterLast("/") ?: currentPath.ifBlank { "/" },
                onBack = if (viewingFile != null) {
                    { viewingFile = null; fileContent = null }
                } else null,
                actions = {
                    if (viewingFile == null && currentPath.isNotBlank()) {
                        // The project button shows only while browsing a non-blank path. Clicking
                        // hands the path to the app and shows both a temporary inline notice and a
                        // toast. The button is highlighted through selected while the folder is
                        // not yet the project.
                        GlassIconButton(
                            icon = Icons.Default.Workspaces,
                            contentDescription = if (isCurrentProject) "Sudah dipakai sebagai project" else "Pakai sebagai project untuk chat",
                            tint = if (isCurrentProject) GlassSuccess else GlassPrimary,
                            selected = !isCurrentProject,
                            onClick = {
                                app.emitProject(currentPath)
                                projectNotice = "✓ project aktif: $currentPath"
                                Toast.makeText(context, "Project aktif: $currentPath", Toast.LENGTH_SHORT).show()
                            },
                        )
                    }
                    GlassIconButton(
                        icon = Icons.Default.Home,
                        contentDescription = "Root",
                        onClick = { currentPath = "/"; pathInput = "/" },
                    )
                    Spacer(Modifier.width(8.dp))
                    GlassIconButton(
                        icon = Icons.Default.Refresh,
                        contentDescription = "Refresh",
                        onClick = { refreshTick++ },
                    )
                },
            )

            // The viewer replaces the whole browsing UI; the back arrow in the top bar clears
            // viewingFile and fileContent to return to the list.
            if (viewingFile != null) {
                // File viewer
                if (fileContent == null) {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                        CircularProgressIndicator(color = GlassPrimary)
                    }
                    // This effect lives inside the loading branch, so it leaves composition once
                    // fileContent is set. Keying it on viewingFile makes opening another file
                    // start a fresh read. Failures become visible text instead of being thrown,
                    // which also ends the spinner.
                    LaunchedEffect(viewingFile) {
                        val path = viewingFile ?: return@LaunchedEffect
                        fileContent = try {
                            apiClient.readFile(path)
                        } catch (e: Exception) {
                            "Error: ${e.message}"
                        }
                    }
                } else {
                    // weight(1f) gives the text the remaining column height, so verticalScroll has
                    // a bounded viewport to scroll inside.
                    Text(
                        fileContent ?: "",
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            } else {
                // Path bar — accepts Unix and Windows paths.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The keyboard Done action and the search button follow the same rule: trim
                    // the input and navigate only when something remains, so an empty field is
                    // ignored.
                    GlassTextField(
                        value = pathInput,
                        onValueChange = { pathInput = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "/ atau D:\\path\\ke\\folder",
                        singleLine = true,
                        keyboardActions = KeyboardActions(
                            onDone = {
                                val target = pathInput.trim()
                                if (target.isNotEmpty()) currentPath = target
                            },
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    GlassIconButton(
                        icon = Icons.Default.Search,
                        contentDescription = "Buka path",
                        onClick = {
                            val target = pathInput.trim()
                            if (target.isNotEmpty()) currentPath = target
                        },
                    )
                    Spacer(Modifier.width(4.dp))
                    // Recomputed from currentPath on every recomposition; null makes the click do
                    // nothing and dims the arrow. Example: "C:/Users" gives "C:/", and "C:/" gives
                    // null.
                    val parent = parentOf(currentPath)
                    GlassIconButton(
                        icon = Icons.Default.ArrowUpward,
                        contentDescription = if (parent != null) "Naik ke $parent" else "Sudah di root",
                        onClick = { if (parent != null) currentPath = parent },
                        tint = if (parent != null) Color.White else GlassTextDim,
                    )
                }

                // Drive chips are shown only when there is no parent directory.
                val isAtRoot = parentOf(currentPath) == null
                // True for "/", a bare drive such as "D:" or "D:/", and a blank path. At those
                // points parentOf offers nowhere to go, so the chips give a way to jump between
                // roots.
                if (isAtRoot) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("Drives:", color = GlassTextDim, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
                        // The list is fixed, so chips appear whether or not the server has those
                        // drives; a missing drive shows up only as a load error.
                        driveRootsWindows().forEach { (label, value) ->
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(GlassPrimary.copy(alpha = 0.16f))
                                    .border(1.dp, GlassPrimary.copy(alpha = 0.4f), RoundedCornerShape(50))
                                    .clickable {
                                        currentPath = value
                                        pathInput = value
                                    }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Default.Storage, null, modifier = Modifier.size(14.dp), tint = GlassPrimary)
                                Spacer(Modifier.width(4.dp))
                                Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        Spacer(Modifier.width(4.dp))
                        // An extra chip for the Unix root, so a user at a drive root can get back
                        // to "/".
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(GlassPrimary.copy(alpha = 0.16f))
                                .border(1.dp, GlassPrimary.copy(alpha = 0.4f), RoundedCornerShape(50))
                                .clickable { currentPath = "/"; pathInput = "/" }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Default.Storage, null, modifier = Modifier.size(14.dp), tint = GlassPrimary)
                            Spacer(Modifier.width(4.dp))
                            Text("/", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // The spinner shows only on the first load or after an empty listing. Otherwise
                // the old entries stay visible while the next directory loads.
                if (isLoading && entries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                        CircularProgressIndicator(color = GlassPrimary)
                    }
                }

                // One-shot notice for project switch — auto-clears after a short delay.
                projectNotice?.let { msg ->
                    LaunchedEffect(msg) {
                        // The effect is keyed on the message text. Setting the same notice again
                        // while it is visible does not restart the four-second timer; a notice for
                        // a different path does.
                        kotlinx.coroutines.delay(4000)
                        projectNotice = null
                    }
                    Text(
                        text = msg,
                        color = GlassSuccess,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }

                // error is cleared at the start of each load, so the message lasts until the next
                // navigation or refresh.
                error?.let {
                    Text("Error: $it", color = Color.Red, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                }

                // File list with glass items
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                ) {
                    // No item key is given, so rows are tracked by their position in the list.
                    items(entries) { entry ->
                        FileItem(entry) {
                            // Folders navigate in place; files open the viewer. Clearing
                            // fileContent makes the viewer start in its loading branch, where the
                            // read effect runs.
                            if (entry.isDir) {
                                currentPath = entry.path
                            } else {
                                viewingFile = entry.path
                                fileContent = null
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one listing row. Folders get a tinted folder icon and a trailing chevron, files a white
 * file icon, and the whole card is clickable.
 */
@Composable
private fun FileItem(entry: DirEntry, onClick: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth().clickable { onClick() }) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (entry.isDir) Icons.Default.Folder else Icons.Default.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (entry.isDir) GlassPrimary else Color.White,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets long names fill the free width while leaving room for the chevron.
            Text(entry.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
            if (entry.isDir) {
                Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(20.dp), tint = GlassTextDim)
            }
        }
    }
}

/**
 * Compute the parent directory for both Unix and Windows paths.
 * Returns null when already at the absolute root.
 */
private fun parentOf(p: String): String? {
    if (p.isBlank()) return null
    // Backslashes become slashes first, so Windows results always come back with forward slashes;
    // for example, "C:\Users\me" yields "C:/Users".
    val norm = p.replace('\\', '/')
    // A bare drive, with or without a single trailing slash, is treated as a root.
    val driveRoot = Regex("^([A-Za-z]:)/?$").find(norm)
    if (driveRoot != null) return null
    val driveWithTail = Regex("^([A-Za-z]:)(/)(.*)$").find(norm)
    if (driveWithTail != null) {
        val drive = driveWithTail.groupValues[1]
        val rest = driveWithTail.groupValues[3].trimEnd('/')
        if (rest.isEmpty()) return null
        // A folder right under the drive goes up to the drive root.
        return "$drive/" + rest.substringBeforeLast('/', "")
    }
    // Any other path is handled as POSIX. Trailing slashes are dropped first, so "/home/user/"
    // goes up to "/home".
    val posix = norm.trimEnd('/')
    if (posix.isEmpty() || posix == "/") return null
    val parent = posix.substringBeforeLast('/')
    // A single-level path such as "/home" has nothing before its last slash, so the parent falls
    // back to "/".
    return if (parent.isEmpty()) "/" else parent
}

/**
 * Each pair is a chip label and the path it opens. Both are the bare drive letter, which parentOf
 * treats as a root, so the drive chips stay visible after a jump.
 */
private fun driveRootsWindows(): List<Pair<String, String>> {
    return listOf(
        "C:" to "C:",
        "D:" to "D:",
        "E:" to "E:",
        "F:" to "F:",
    )
}
