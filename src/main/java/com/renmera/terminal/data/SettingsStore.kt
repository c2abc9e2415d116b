package com.renmera.terminal.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * Persists the server connection settings (server URL + auth token), saved
 * profiles, UI preferences and the current agent working directory.
 */
class SettingsStore(context: Context) {

    /**
     * Key strings in the companion must stay unchanged, or values already stored under them stop
     * being read.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("renmera_settings", Context.MODE_PRIVATE)

    /**
     * Lets stored profile JSON that has fields ServerProfile lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Setters use apply(): the in-memory value updates at once and the disk write happens in the
     * background.
     */
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    var workingDir: String
        get() = prefs.getString(KEY_WORKING_DIR, "") ?: ""
        set(value) = prefs.edit().putString(KEY_WORKING_DIR, value).apply()

    /**
     * Empty string means no session; clearSession removes the key, so this reads back as "".
     */
    var sessionId: String
        get() = prefs.getString(KEY_SESSION_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SESSION_ID, value).apply()

    /** Whether the extra-keys bar is visible. */
    var keyBarVisible: Boolean
        get() = prefs.getBoolean(KEY_KEYBAR_VISIBLE, true)
        set(value) = prefs.edit().putBoolean(KEY_KEYBAR_VISIBLE, value).apply()

    /** Last-picked model id (sticky across launches); empty = none. */
    var preferredModel: String
        get() = prefs.getString(KEY_PREFERRED_MODEL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PREFERRED_MODEL, value).apply()

    /** Last-picked reasoning/effort level (sticky). */
    var preferredReasoning: String
        get() = prefs.getString(KEY_PREFERRED_REASONING, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PREFERRED_REASONING, value).apply()

    var defaultExplorePath: String
        get() = prefs.getString(KEY_DEFAULT_EXPLORE_PATH, "D:\\Github") ?: "D:\\Github"
        set(value) = prefs.edit().putString(KEY_DEFAULT_EXPLORE_PATH, value).apply()

    /** Saved server profiles (ordered as stored). */
    fun profiles(): List<ServerProfile> {
        // A missing or blank stored list means no profiles yet.
        val raw = prefs.getString(KEY_PROFILES, "") ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // Any decode failure yields an empty list, and the next save or delete then overwrites the
        // unreadable data.
        return try {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(ServerProfile.serializer()), raw)
        } catch (e: Exception) { emptyList() }
    }

    /** Insert or update (matched by id) a profile; assigns an id if blank. Persists. */
    fun saveProfile(profile: ServerProfile): ServerProfile {
        // The returned copy carries the assigned id, so callers should keep it rather than the
        // argument.
        val p = if (profile.id.isBlank()) profile.copy(id = "p_${System.currentTimeMillis()}") else profile
        // An edited profile is removed and re-added, so it moves to the end of the stored order.
        val list = profiles().filterNot { it.id == p.id } + p
        prefs.edit().putString(KEY_PROFILES,
            json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(ServerProfile.serializer()), list)).apply()
        return p
    }

    fun deleteProfile(id: String) {
        // An unknown id leaves the list as it was, but it is still rewritten.
        val list = profiles().filterNot { it.id == id }
        prefs.edit().putString(KEY_PROFILES,
            json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(ServerProfile.serializer()), list)).apply()
    }

    fun clearSession() { prefs.edit().remove(KEY_SESSION_ID).apply() }

    /**
     * Seed the default connection and profile on first launch only. Gated by
     * a one-time flag, not by "profiles empty", so the default never
     * reappears once deleted.
     */
    fun seedDefaultsIfNeeded() {
        // The flag is checked first, so seeding runs at most once per stored settings.
        if (prefs.getBoolean(KEY_DEFAULT_SEEDED, false)) return
        if (DEFAULT_SERVER_URL.isNotBlank()) {
            serverUrl = DEFAULT_SERVER_URL
            authToken = DEFAULT_AUTH_TOKEN
            workingDir = ""
            // The blank id makes saveProfile assign one.
            saveProfile(
                ServerProfile(
                    id = "",
                    name = DEFAULT_PROFILE_NAME,
                    serverUrl = DEFAULT_SERVER_URL,
                    token = DEFAULT_AUTH_TOKEN,
                    workingDir = "",
                )
            )
        }
        // Mark seeded even if no default is configured — so we never
        // later re-inject one if the user deliberately deletes everything.
        prefs.edit().putBoolean(KEY_DEFAULT_SEEDED, true).apply()
    }

    private companion object {
        // Pre-filled defaults.
        private const val DEFAULT_SERVER_URL = "http://10.0.0.2:8788"
        private const val DEFAULT_AUTH_TOKEN = "YOUR_AUTH_TOKEN"
        private const val DEFAULT_PROFILE_NAME = "PC (VPN 10.0.0.2)"

        const val KEY_SERVER_URL = "server_url"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_WORKING_DIR = "working_dir"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_KEYBAR_VISIBLE = "keybar_visible"
        const val KEY_PREFERRED_MODEL = "preferred_model"
        const val KEY_PREFERRED_REASONING = "preferred_reasoning"
        const val KEY_PROFILES = "server_profiles"
        const val KEY_DEFAULT_SEEDED = "default_seeded"
        const val KEY_DEFAULT_EXPLORE_PATH = "default_explore_path"
    }
}
