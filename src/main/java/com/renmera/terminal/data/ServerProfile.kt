package com.renmera.terminal.data

import kotlinx.serialization.Serializable

/** A saved server connection the user can switch between. */
@Serializable
data class ServerProfile(
    val id: String,      // internal id, assigned as "p_<ts>" when blank on save
    val name: String,    // user label
    val serverUrl: String,
    val token: String,
    val workingDir: String,
) {
    val displayName: String get() = name.ifBlank { serverUrl.trimEnd('/').substringAfter("://").ifBlank { serverUrl } }
}
