/*
 * Shows a modal bottom sheet for picking a server connection: three text fields seeded from the
 * app settings, a connect button, a login button and a list of saved server profiles. Edits to the
 * fields live only in local Compose state and are not saved to settings here. Every connect path
 * passes url, token and working dir to the caller's onConnect. Tapping the dimmed backdrop calls
 * onDismiss. Deleting a profile writes through settings and then rereads the list so the sheet
 * redraws.
 */
package com.renmera.terminal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renmera.terminal.RenmeraApp
import com.renmera.terminal.ui.components.GlassButton
import com.renmera.terminal.ui.components.GlassListItem
import com.renmera.terminal.ui.components.GlassSectionHeader
import com.renmera.terminal.ui.components.GlassTextField
import com.renmera.terminal.ui.theme.GlassSuccess
import com.renmera.terminal.ui.theme.GlassTextDim

/**
 * Bottom sheet modern untuk koneksi & login.
 */
@Composable
fun ConnectSheet(
    onDismiss: () -> Unit,
    onConnect: (serverUrl: String, token: String, workingDir: String) -> Unit,
    onLogin: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // The cast throws ClassCastException if the application context is not a RenmeraApp. Settings
    // are looked up again on each recomposition.
    val settings = (ctx.applicationContext as RenmeraApp).settings
    // remember seeds each field only on the first composition, so later changes in settings do not
    // refresh the fields while the sheet stays shown.
    var url by remember { mutableStateOf(settings.serverUrl) }
    var token by remember { mutableStateOf(settings.authToken) }
    var workingDir by remember { mutableStateOf(settings.workingDir) }
    // A snapshot of the saved profiles; it is reread only after a delete, at 178.
    var profiles by remember { mutableStateOf(settings.profiles()) }
    val currentServer = settings.serverUrl.trim().trimEnd('/')

    Box(Modifier.fillMaxSize()) {
        // Full-screen backdrop drawn first, so the sheet Column is layered above it; a tap that
        // reaches it dismisses the sheet.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.50f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        )

        // clip comes before background and border so both follow the rounded top corners.
        // navigationBarsPadding keeps content above the system bar. Because padding follows
        // verticalScroll, the padding scrolls with the content when the fields and profile list
        // are taller than the screen.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Color(0xF2141A33))
                .border(
                    1.dp,
                    Color.White.copy(alpha = 0.15f),
                    RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                )
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            // Drag handle drawn for looks only; no drag gesture is attached.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(44.dp, 4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.25f)),
            )
            Spacer(Modifier.height(16.dp))
            Text("Koneksi Server", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Alamat server Renmera yang berjalan di PC Anda", color = GlassTextDim, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))

            GlassTextField(
                value = url, onValueChange = { url = it },
                label = "Server URL", placeholder = "http://192.168.1.5:8788",
                keyboardType = KeyboardType.Uri,
            )
            Spacer(Modifier.height(10.dp))
            GlassTextField(
                value = token, onValueChange = { token = it },
                label = "Token (AUTH_TOKEN)", placeholder = "kosong jika tidak disetel",
                password = true,
            )
            Spacer(Modifier.height(10.dp))
            // The Done key on this last field runs the same connect as the button, using whatever
            // the three fields hold at that moment.
            GlassTextField(
                value = workingDir, onValueChange = { workingDir = it },
                label = "Working dir (opsional)", placeholder = "mis. C:\\proyek\\app",
                keyboardType = KeyboardType.Text,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onConnect(url, token, workingDir) }),
            )
            Spacer(Modifier.height(16.dp))

            // Values are passed as typed, with no trimming or validation; an empty token or
            // working dir is passed on as an empty string.
            GlassButton("Hubungkan", onClick = { onConnect(url, token, workingDir) })
            Spacer(Modifier.height(10.dp))
            // onLogin defaults to a no-op, so this button does nothing when the caller does not
            // supply it.
            GlassButton(
                "Login / Switch Account Renmera",
                onClick = onLogin,
                gradientColors = listOf(Color(0x663FB950), Color(0x6639D353)),
            )
            Text(
                "Login dibuka di browser; server otomatis menangkap token setelah selesai.",
                color = GlassTextDim, fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )

            // Profil server tersimpan — ketuk untuk langsung terhubung
            if (profiles.isNotEmpty()) {
                // The section, header included, is left out entirely when no profiles are stored
                // or the last one is deleted.
                Spacer(Modifier.height(16.dp))
                GlassSectionHeader("Server tersimpan — ketuk untuk langsung memakai")
                profiles.forEach { p ->
                    val isCurrent = p.serverUrl.trim().trimEnd('/') == currentServer
                    GlassListItem(
                        icon = Icons.Default.Dns,
                        title = p.displayName,
                        subtitle = buildString {
                            append(p.serverUrl)
                            if (p.workingDir.isNotBlank()) append(" · ").append(p.workingDir)
                            if (isCurrent) append(" · AKTIF")
                        },
                        onClick = {
                            url = p.serverUrl; token = p.token; workingDir = p.workingDir
                            onConnect(p.serverUrl, p.token, p.workingDir)
                        },
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Non-interactive badge marking the profile whose normalized URL
                                // matches currentServer.
                                if (isCurrent) {
                                    Box(
                                        Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                                            .background(GlassSuccess.copy(alpha = 0.15f))
                                            .border(1.dp, GlassSuccess.copy(alpha = 0.4f), RoundedCornerShape(10.dp)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(Icons.Default.Check, contentDescription = "Server aktif",
                                            modifier = Modifier.size(18.dp), tint = GlassSuccess)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                }
                                // The delete button uses a raw tap detector instead of a click
                                // modifier, so it has no ripple or accessibility click action.
                                Box(
                                    Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                                        .background(Color.White.copy(alpha = 0.06f))
                                        .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                                        .pointerInput(p.id) {
                                            // pointerInput is keyed on p.id because forEach has no
                                            // key(). After a delete, the slot at a given index can
                                            // show another profile. The new key restarts the
                                            // detector so it captures that profile's id and not
                                            // the stale one.
                                            detectTapGestures {
                                                // Deletes at once, with no confirmation. Reassigning
                                                // profiles from a fresh read triggers recomposition.
                                                // Nothing here stops deleting the active server, and
                                                // the url, token and working dir fields keep their
                                                // current values.
                                                settings.deleteProfile(p.id); profiles = settings.profiles()
                                            }
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(Icons.Default.Delete, contentDescription = "Hapus",
                                        modifier = Modifier.size(18.dp), tint = Color.White)
                                }
                            }
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Final gap below the last list item, or below the login hint when no profiles exist.
            Spacer(Modifier.height(8.dp))
        }
    }
}
