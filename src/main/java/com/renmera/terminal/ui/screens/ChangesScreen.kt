/*
 * Shows the working-tree changes reported by the server as a filterable list and lets the user
 * copy patches to the clipboard. ChangesScreen keeps the fetched files, the reported directory, a
 * loading flag, the chosen filter key and the item being previewed in remembered state. refresh
 * fetches through ApiClient and replaces the file list and directory together. The filter key
 * narrows the list on each recomposition, and FileRow draws each remaining entry. Tapping a row
 * stores it as the preview item, which opens a dialog with its full patch, while the header copies
 * the patches of every fetched file whatever the filter.
 */
package com.renmera.terminal.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmera.terminal.RenmeraApp
import com.renmera.terminal.data.ApiClient
import com.renmera.terminal.data.FileChange
import com.renmera.terminal.ui.components.GlassIconButton
import com.renmera.terminal.ui.components.GlassTopBar
import com.renmera.terminal.ui.theme.GlassBackground
import com.renmera.terminal.ui.theme.GlassError
import com.renmera.terminal.ui.theme.GlassPrimary
import com.renmera.terminal.ui.theme.GlassSuccess
import com.renmera.terminal.ui.theme.GlassTextDim
import kotlinx.coroutines.launch

@Composable
fun ChangesScreen() {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RenmeraApp
    // The client is built once per composition of this screen with the server URL and token read
    // at that moment, so settings changed later reach it only after the screen leaves and
    // re-enters composition.
    val api = remember { ApiClient(app.settings.serverUrl, app.settings.authToken) }

    // All five values are remembered state, so writes from the coroutine or from click handlers
    // trigger recomposition of whatever reads them.
    val files = remember { mutableStateOf<List<FileChange>>(emptyList()) }
    val cwd = remember { mutableStateOf("") }
    // Starts as true so the first frame shows the spinner instead of the "working tree clean"
    // message before any fetch has returned.
    val loading = remember { mutableStateOf(true) }
    // Holds one of the keys listed in the filter row; "all" disables filtering.
    val filter = remember { mutableStateOf("all") }
    val previewItem = remember { mutableStateOf<FileChange?>(null) }

    val scope = rememberCoroutineScope()

    // Runs in the composition-bound scope, so a fetch still in flight is cancelled when the screen
    // leaves composition. The working directory is read from settings on each call, unlike the URL
    // and token captured by the client.
    fun refresh() {
        scope.launch {
            loading.value = true
            // The loading flag goes true before the request and false only after both results are
            // stored. The UI therefore never shows a new directory with an old file list.
            val r = api.getChangesFiles(app.settings.workingDir)
            cwd.value = r.cwd
            files.value = r.items
            loading.value = false
        }
    }

    // The Unit key makes this fetch run once, when the screen first enters composition, and not on
    // later recompositions.
    LaunchedEffect(Unit) { refresh() }

    // "all" keeps everything, otherwise the status must start with the filter key or with its git
    // status letter ("?" for untracked), so both word and short-code statuses filter
    val filtered = files.value.filter { f ->
        filter.value == "all" || f.status.startsWith(filter.value) ||
            f.status.startsWith(if (filter.value == "untracked") "?" else filter.value.take(1).uppercase())
    }

    GlassBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // The subtitle counts all fetched files, not only those passing the filter.
            GlassTopBar(
                title = "Changes",
                subtitle = "${cwd.value} · ${files.value.size} file",
                actions = {
                    GlassIconButton(
                        icon = Icons.Default.Refresh,
                        contentDescription = "Refresh",
                        onClick = { refresh() }
                    )
                    Spacer(Modifier.width(8.dp))
                    GlassIconButton(
                        icon = Icons.Default.ContentCopy,
                        contentDescription = "Copy patch",
                        onClick = {
                            val text = files.value.joinToString("\n") {
                                // Files whose patch is blank are still listed in the copied text,
                                // with a synthesized git header whose source is /dev/null, so they
                                // appear in the clipboard as new files. Entries are joined by
                                // single newlines in fetch order.
                                if (it.patch.isNotBlank()) it.patch
                                else "diff --git a/${it.file} b/${it.file}\nnew file mode 100644\n--- /dev/null\n+++ b/${it.file}\n"
                            }
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            cb?.setPrimaryClip(ClipData.newPlainText("patch", text))
                        }
                    )
                }
            )

            // Filter row
            Row(
                Modifier.padding(horizontal = 12.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The keys must stay in step with the filter expression above. For example
                // "modified" matches statuses starting with "modified" or "M", and "untracked"
                // matches those starting with "?".
                val opts = listOf(
                    "all" to "All",
                    "modified" to "Modified",
                    "added" to "Added",
                    "deleted" to "Deleted",
                    "renamed" to "Renamed",
                    "untracked" to "Untracked",
                )
                // Each chip is a pill that is tinted and outlined when its key is the current
                // filter, and tapping it only changes the filter value, which re-filters the list
                // on the next recomposition.
                opts.forEach { (k, v) ->
                    val active = filter.value == k
                    Row(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(
                                if (active) GlassPrimary.copy(alpha = 0.22f)
                                else Color.White.copy(alpha = 0.05f)
                            )
                            .border(
                                1.dp,
                                if (active) GlassPrimary.copy(alpha = 0.5f)
                                else Color.White.copy(alpha = 0.12f),
                                RoundedCornerShape(50),
                            )
                            .clickable { filter.value = k }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            v,
                            color = if (active) GlassPrimary else Color.White,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // Loading is tested first, so during a refresh the old list is hidden behind the
            // spinner even when it is non-empty.
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = GlassPrimary)
                }
            } else if (filtered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // An empty fetch and a filter that excludes everything get different messages.
                    // For example, two fetched files, both untracked, under the "deleted" filter
                    // show "No deleted files".
                    Text(
                        if (files.value.isEmpty()) "No changes · working tree clean" else "No ${filter.value} files",
                        color = GlassTextDim,
                        fontSize = 13.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by file path, so each path must occur only once in the
                    // fetched list, because LazyColumn rejects duplicate keys.
                    items(filtered, key = { it.file }) { f ->
                        FileRow(f, onClick = { previewItem.value = f })
                    }
                }
            }
        }
    }

    // Copying the state into a local val lets the lambdas below use it as non-null. It also keeps
    // the dialog's file fixed while its buttons clear the state.
    val preview = previewItem.value
    if (preview != null) {
        // Declared after the main layout, so it shows over the list whenever a row has been
        // tapped. Any dismissal path resets the preview state to null, which removes the dialog.
        AlertDialog(
            onDismissRequest = { previewItem.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cb?.setPrimaryClip(ClipData.newPlainText("patch", preview.patch))
                    previewItem.value = null
                }) { Text("Copy patch") }
            },
            dismissButton = {
                TextButton(onClick = { previewItem.value = null }) { Text("Close") }
            },
            title = {
                Text(preview.file, fontFamily = FontFamily.Monospace)
            },
            text = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The scrolling column is capped at 480 dp, so long patches scroll inside the
                    // dialog rather than growing past the screen.
                    Text(preview.status, color = GlassPrimary, fontSize = 11.sp)
                    Spacer(Modifier.height(6.dp))
                    // A blank patch is shown as fixed placeholder text, but the Copy patch button
                    // still copies the raw, possibly blank, patch.
                    Text(
                        preview.patch.ifBlank { "(kosong)" },
                        color = Color.White,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        )
    }
}

@Composable
private fun FileRow(f: FileChange, onClick: () -> Unit) {
    // The first matching prefix wins, without case, so "M" and "modified" match alike. "?" and any
    // unknown status share the dim color.
    val color = when {
        f.status.startsWith("M", ignoreCase = true) -> GlassPrimary
        f.status.startsWith("A", ignoreCase = true) -> GlassSuccess
        f.status.startsWith("D", ignoreCase = true) -> GlassError
        f.status.startsWith("R", ignoreCase = true) -> Color(0xFFFFD166)
        f.status.startsWith("?") -> GlassTextDim
        else -> GlassTextDim
    }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The colored dot repeats the status color chosen above, giving a status cue before the
        // path is read.
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        // The weight gives the path column all width left over after the dot and the counter, so
        // the counter stays at the right edge and long paths are cut to one line.
        Column(Modifier.weight(1f)) {
            Text(
                f.file,
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
            Text(f.status, color = color, fontSize = 10.sp)
        }
        // Counts the patch's added and removed lines, leaving out the "+++ " and "--- " file
        // headers. When both values are 0 the counter is hidden.
        val lines = f.patch.lines()
        // Example: a patch with lines "--- a/x", "+++ b/x", "-old", "+new" and "+more" gives added
        // 2 and removed 1, shown as "+2/-1".
        val added = lines.count { it.startsWith("+") && !it.startsWith("+++ ") }
        val removed = lines.count { it.startsWith("-") && !it.startsWith("--- ") }
        // A file with no patch, such as one reported without diff text, counts 0 and 0 and shows
        // only its path and status.
        if (added > 0 || removed > 0) {
            Text("+$added/-$removed", color = Color.White, fontSize = 11.sp)
        }
    }
}
