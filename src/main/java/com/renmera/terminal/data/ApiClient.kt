package com.renmera.terminal.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client for the PC server (`/api/...`, header `x-auth-token`).
 * Panggilan yang pemanggilnya tidak menangkap error mengembalikan nilai kosong saat gagal;
 * yang lain melempar exception dengan pesan.
 */
class ApiClient(baseUrl: String, private val token: String) {

    val baseUrl: String = baseUrl.trim().trimEnd('/')

    val client: OkHttpClient = OkHttpClient()

    /** A request to [url]; a blank token sends no auth header, as AgentSocket does. */
    fun buildRequest(url: String): Request.Builder = Request.Builder().url(url).apply {
        if (token.isNotBlank()) addHeader("x-auth-token", token)
    }

    // ---- auth ------------------------------------------------------------------------------

    suspend fun getAuthStatus(): AuthStatus = orEmpty(AuthStatus(false, null, null, false, null)) {
        val o = get("/api/auth/status")
        AuthStatus(o.optBoolean("loggedIn"), o.optStr("email"), o.optStr("source"),
            o.optBoolean("expired"), o.optStr("message"))
    }

    suspend fun getAccounts(): List<Account> = orEmpty(emptyList()) {
        get("/api/auth/accounts").objects("accounts").map {
            Account(it.getString("id"), it.optStr("email"), it.optStr("source"),
                it.optBoolean("loggedIn"), it.optBoolean("active"))
        }
    }

    suspend fun getLoginUrl(): String? = orEmpty(null) { get("/api/auth/login-url").optStr("loginUrl") }

    suspend fun startLogin(): LoginAttempt? = orEmpty(null) {
        val o = post("/api/auth/login", JSONObject())
        LoginAttempt(o.getString("attemptId"), o.getString("loginUrl"))
    }

    suspend fun loginStatus(attemptId: String): LoginStatus = orEmpty(LoginStatus(false, false, null)) {
        val o = get("/api/auth/login/status?id=" + enc(attemptId))
        LoginStatus(o.optBoolean("done"), o.optBoolean("expired"), o.optStr("email"))
    }

    suspend fun signOut(): Boolean = orEmpty(false) { post("/api/auth/signout", JSONObject()); true }

    // ---- workspace -------------------------------------------------------------------------

    suspend fun getWorkspaceProfiles(): List<WorkspaceProfile> = orEmpty(emptyList()) {
        get("/api/workspace/profiles").objects("profiles").map {
            WorkspaceProfile(it.getString("cwd"), it.optStr("model"), it.optStr("reasoning"), it.optLong("updatedAt"))
        }
    }

    suspend fun getWorkspaceInstructions(cwd: String): WorkspaceInstructions =
        orEmpty(WorkspaceInstructions(cwd, emptyList(), 0)) {
            val o = get("/api/workspace/instructions?cwd=" + enc(cwd))
            val files = o.optJSONArray("files") ?: JSONArray()
            WorkspaceInstructions(o.optString("cwd", cwd), (0 until files.length()).map { files.getString(it) }, o.optInt("length"))
        }

    suspend fun saveWorkspaceProfile(cwd: String, model: String?, reasoning: String?): Boolean = orEmpty(false) {
        post("/api/workspace/profiles", JSONObject().put("cwd", cwd).put("model", model).put("reasoning", reasoning)); true
    }

    // ---- files, tasks, changes -------------------------------------------------------------

    suspend fun readFile(path: String): String = io { get("/api/files/read?path=" + enc(path)).getString("content") }

    suspend fun getTasks(): List<BackgroundTask> = io {
        get("/api/tasks").objects("tasks").map {
            BackgroundTask(it.getString("id"), it.getString("cmd"), it.optString("cwd"), it.optString("status"),
                if (it.isNull("exitCode")) null else it.getInt("exitCode"), it.optLong("started"), it.optString("logTail"))
        }
    }

    suspend fun startTask(cmd: String, cwd: String?) {
        io { post("/api/tasks", JSONObject().put("cmd", cmd).put("cwd", cwd)) }
    }

    suspend fun killTask(id: String) {
        io { post("/api/tasks/kill", JSONObject().put("id", id)) }
    }

    suspend fun getChangesFiles(cwd: String): ChangesFiles = orEmpty(ChangesFiles(cwd, emptyList())) {
        val o = get("/api/changes/files?cwd=" + enc(cwd))
        ChangesFiles(o.optString("cwd", cwd), o.objects("items").map {
            FileChange(it.getString("file"), it.optString("status"), it.optString("patch"))
        })
    }

    // ---- terminal --------------------------------------------------------------------------

    suspend fun getFavorites(): List<FavoriteCmd> = orEmpty(emptyList()) {
        get("/api/terminal/favorites").objects("favorites").map { FavoriteCmd(it.getString("label"), it.getString("command")) }
    }

    suspend fun getHistory(): List<HistEntry> = orEmpty(emptyList()) {
        get("/api/terminal/history").objects("history").map { HistEntry(it.getString("command"), it.optLong("ts")) }
    }

    suspend fun appendHistory(cmd: String) {
        orEmpty(Unit) { post("/api/terminal/history", JSONObject().put("command", cmd)) }
    }

    /**
     * Runs [command] on the server and reads its NDJSON stream: one `{"type":"run","id"}` first,
     * then `stdout`/`stderr` chunks as they come, and `{"type":"exit","code"}` last.
     */
    suspend fun streamTerminal(
        command: String,
        cwd: String,
        onRunId: (String) -> Unit,
        onStdout: (String) -> Unit,
        onStderr: (String) -> Unit,
        onExit: (Int) -> Unit,
    ) = io {
        val body = JSONObject().put("command", command).put("cwd", cwd)
        // The stream stays open while the command runs, so its reads never time out.
        val streaming = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        streaming.newCall(buildRequest("$baseUrl/api/terminal/stream").post(body.json()).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException(errorOf(resp.code, resp.body.string()))
            val source = resp.body.source()
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (line.isBlank()) continue
                val ev = JSONObject(line)
                when (ev.optString("type")) {
                    "run" -> onRunId(ev.getString("id"))
                    "stdout" -> onStdout(ev.optString("data"))
                    "stderr" -> onStderr(ev.optString("data"))
                    "exit" -> onExit(ev.optInt("code"))
                    "error" -> throw IOException(ev.optString("message"))
                }
            }
        }
    }

    suspend fun abortTerminal(id: String) {
        orEmpty(Unit) { post("/api/terminal/abort", JSONObject().put("id", id)) }
    }

    // ---- plumbing --------------------------------------------------------------------------

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    private suspend fun <T> orEmpty(empty: T, block: () -> T): T =
        io { try { block() } catch (e: Exception) { empty } }

    private fun get(path: String): JSONObject = call(buildRequest(baseUrl + path).build())

    private fun post(path: String, body: JSONObject): JSONObject =
        call(buildRequest(baseUrl + path).post(body.json()).build())

    /** Executes the request; a non-2xx status throws with the server's error text. */
    private fun call(req: Request): JSONObject = client.newCall(req).execute().use { resp ->
        val text = resp.body.string()
        if (!resp.isSuccessful) throw IOException(errorOf(resp.code, text))
        JSONObject(text.ifBlank { "{}" })
    }

    private fun errorOf(code: Int, text: String): String {
        val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
        return "HTTP $code" + if (msg.isNotBlank()) ": $msg" else ""
    }

    private fun JSONObject.json() = toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    private fun JSONObject.objects(key: String): List<JSONObject> {
        val arr = optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** optString gives "" for a missing key and "null" for JSON null; both read as null here. */
    private fun JSONObject.optStr(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private val DESTRUCTIVE = listOf(
            Regex("""\brm\s+(-\w*[rf]|--recursive|--force)"""),
            Regex("""\b(rmdir|rd)\s+/s\b|\bdel\s+\S|\bRemove-Item\b.*-Recurse""", RegexOption.IGNORE_CASE),
            Regex("""\bgit\s+(reset\s+--hard|clean\s+-\w*f|push\s+(.*\s)?(-f|--force)\b|checkout\s+--\s|branch\s+-D\b)"""),
            Regex("""\b(mkfs(\.\w+)?|shutdown|reboot)\b|\bformat\s+[a-z]:|\bdd\s.*\bof=""", RegexOption.IGNORE_CASE),
            Regex("""\bdrop\s+(table|database)\b""", RegexOption.IGNORE_CASE),
        )

        /** True when [cmd] looks like it deletes, overwrites or shuts down something. */
        fun isDestructive(cmd: String): Boolean = DESTRUCTIVE.any { it.containsMatchIn(cmd) }
    }
}
