// Stand-in for the Renmera PC server (REST under /api and the agent WebSocket /ws/agent), built on
// OkHttp's mockwebserver3 so that the app can be run and tested here. Files, terminal, tasks,
// changes and workspace do the real work on this machine; accounts, login and the agent are plain
// stand-ins (see StubAgent.kt). Start it with main() below; the README gives the command.
package com.renmera.stub

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/** Serves every endpoint the app calls; a blank [token] turns the x-auth-token check off. */
class StubServer(private val token: String = "", private val favoritesFile: File = File("stubs/favorites.json")) : Dispatcher() {

    private val server = MockWebServer().also { it.dispatcher = this }
    private val ids = AtomicInteger()
    val agent = StubAgent(this)

    /** Starts on [host]:[port] (0 = a free port) and returns the server's base URL. */
    fun start(host: String = "127.0.0.1", port: Int = 0): String {
        server.start(InetAddress.getByName(host), port)
        return "http://$host:${server.port}"
    }

    fun stop() { agent.close(); tasks.values.forEach { t -> t.process?.let { kill(it) } }; server.close() }

    fun nextId(prefix: String) = prefix + ids.incrementAndGet()

    // ---- accounts and login (stand-ins) --------------------------------------------------------

    class Account(val id: String, val email: String, var loggedIn: Boolean = true)
    val accounts = mutableListOf(Account("a1", "dev@example.com"), Account("a2", "ops@example.com"))
    @Volatile var activeId: String? = "a1"
    private val attempts = ConcurrentHashMap<String, String>() // attempt id -> email once done, "" before

    fun authJson(): JSONObject = synchronized(accounts) {
        val active = accounts.firstOrNull { it.id == activeId && it.loggedIn }
        JSONObject().put("loggedIn", active != null).put("email", active?.email ?: JSONObject.NULL)
            .put("source", "stub").put("expired", false)
    }

    // ---- terminal, tasks, workspace ----------------------------------------------------------

    private val history = mutableListOf<JSONObject>()
    private val runs = ConcurrentHashMap<String, Process>()

    class Task(val id: String, val cmd: String, val cwd: String, val log: File, val started: Long) {
        var process: Process? = null
        var error: String? = null
    }
    private val tasks = ConcurrentHashMap<String, Task>()
    private val profiles = ConcurrentHashMap<String, JSONObject>()

    // ---- routing -----------------------------------------------------------------------------

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath
        if (path.startsWith("/login/")) return completeLogin(path.removePrefix("/login/"), url.queryParameter("email"))
        if (token.isNotBlank() && request.headers["x-auth-token"] != token) return error(401, "unauthorized")
        if (path == "/ws/agent") return MockResponse.Builder().webSocketUpgrade(agent.listener()).build()
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        val q = { name: String -> url.queryParameter(name).orEmpty() }
        return try {
            when ("${request.method} $path") {
                "GET /api/wake" -> ok(JSONObject().put("awake", true))
                "GET /api/auth/status" -> ok(authJson())
                "GET /api/auth/accounts" -> ok(JSONObject().put("accounts", JSONArray(synchronized(accounts) {
                    accounts.map { JSONObject().put("id", it.id).put("email", it.email).put("source", "stub")
                        .put("loggedIn", it.loggedIn).put("active", it.id == activeId) }
                })))
                "GET /api/auth/login-url", "POST /api/auth/login" -> nextId("l").let { id ->
                    attempts[id] = ""
                    ok(JSONObject().put("attemptId", id).put("loginUrl", loginUrl(id)))
                }
                "GET /api/auth/login/status" -> {
                    val id = q("id")
                    val email = attempts[id]
                    ok(JSONObject().put("done", !email.isNullOrEmpty()).put("expired", email == null).put("email", email?.ifEmpty { null } ?: JSONObject.NULL))
                }
                "POST /api/auth/signout" -> {
                    synchronized(accounts) { accounts.firstOrNull { it.id == activeId }?.loggedIn = false }
                    ok(JSONObject())
                }
                "POST /api/auth/switch" -> synchronized(accounts) {
                    val id = body.optString("id")
                    if (accounts.none { it.id == id && it.loggedIn }) error(404, "no such account") else { activeId = id; ok(JSONObject()) }
                }
                "GET /api/dirs" -> listDir(q("path"))
                "GET /api/files/read" -> File(q("path")).let {
                    if (!it.isFile) error(404, "not a file: ${q("path")}") else ok(JSONObject().put("path", it.path).put("content", it.readText()))
                }
                "POST /api/terminal/stream" -> stream(body.optString("command"), body.optString("cwd"))
                "POST /api/terminal/abort" -> { runs[body.optString("id")]?.let { kill(it) }; ok(JSONObject()) }
                "GET /api/terminal/history" -> ok(JSONObject().put("history", JSONArray(synchronized(history) { history.toList() })))
                "POST /api/terminal/history" -> {
                    synchronized(history) { history.add(JSONObject().put("command", body.optString("command")).put("ts", System.currentTimeMillis())) }
                    ok(JSONObject())
                }
                "GET /api/terminal/favorites" ->
                    ok(JSONObject().put("favorites", if (favoritesFile.isFile) JSONArray(favoritesFile.readText()) else JSONArray()))
                "GET /api/tasks" -> ok(JSONObject().put("tasks", JSONArray(tasks.values.sortedBy { it.started }.map { taskJson(it) })))
                "POST /api/tasks" -> ok(taskJson(startTask(body.optString("cmd"), body.optString("cwd"))))
                "POST /api/tasks/kill" -> tasks[body.optString("id")]?.let { t -> t.process?.let { kill(it) }; ok(taskJson(t)) }
                    ?: error(404, "no such task")
                "GET /api/changes/files" -> changes(q("cwd"))
                "GET /api/workspace/profiles" -> ok(JSONObject().put("profiles", JSONArray(profiles.values.toList())))
                "POST /api/workspace/profiles" -> {
                    val p = JSONObject().put("cwd", body.optString("cwd")).put("model", body.opt("model"))
                        .put("reasoning", body.opt("reasoning")).put("updatedAt", System.currentTimeMillis())
                    profiles[body.optString("cwd")] = p
                    ok(p)
                }
                "GET /api/workspace/instructions" -> {
                    val files = File(q("cwd")).listFiles { f -> f.isFile && f.name == "AGENTS.md" }.orEmpty().sortedBy { it.name }
                    ok(JSONObject().put("cwd", q("cwd")).put("files", JSONArray(files.map { it.name }))
                        .put("length", files.sumOf { it.readText().length }))
                }
                else -> error(404, "no route: ${request.method} $path")
            }
        } catch (e: Exception) {
            error(500, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun loginUrl(id: String) = "http://${server.hostName}:${server.port}/login/$id"

    /** What the browser does at the end of a sign-in: the attempt is done and its account active. */
    private fun completeLogin(id: String, email: String?): MockResponse {
        if (!attempts.containsKey(id)) return error(404, "unknown login attempt")
        val mail = email ?: "phone@example.com"
        synchronized(accounts) {
            val acc = accounts.firstOrNull { it.email == mail } ?: Account(nextId("a"), mail).also { accounts.add(it) }
            acc.loggedIn = true
            activeId = acc.id
        }
        attempts[id] = mail
        return MockResponse.Builder().addHeader("Content-Type", "text/plain").body("Login selesai: $mail").build()
    }

    private fun listDir(path: String): MockResponse {
        val dir = File(path.ifBlank { System.getProperty("user.home") }).absoluteFile
        if (!dir.isDirectory) return error(404, "not a directory: $path")
        val entries = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).map {
            JSONObject().put("name", it.name).put("path", it.path).put("isDir", it.isDirectory)
        }
        return ok(JSONObject().put("path", dir.path).put("parent", dir.parent ?: "").put("entries", JSONArray(entries)))
    }

    fun shell(cmd: String, cwd: String): ProcessBuilder =
        ProcessBuilder("sh", "-c", cmd).directory(File(cwd.ifBlank { System.getProperty("user.dir") }))

    private fun kill(p: Process) { val children = p.descendants().toList(); p.destroyForcibly(); children.forEach { it.destroyForcibly() } }

    /** NDJSON over a chunked body: the run id, stdout/stderr chunks as they come, the exit code. */
    private fun stream(command: String, cwd: String): MockResponse {
        val runId = nextId("r")
        val body = object : MockResponseBody {
            override val contentLength = -1L
            override fun writeTo(sink: BufferedSink) {
                val lock = Any()
                fun emit(o: JSONObject) = synchronized(lock) {
                    val line = (o.toString() + "\n").toByteArray()
                    sink.writeHexadecimalUnsignedLong(line.size.toLong()).writeUtf8("\r\n").write(line).writeUtf8("\r\n").flush()
                }
                emit(JSONObject().put("type", "run").put("id", runId))
                try {
                    val p = shell(command, cwd).start()
                    runs[runId] = p
                    val pumps = listOf("stdout" to p.inputStream, "stderr" to p.errorStream).map { (type, input) ->
                        Thread {
                            val buf = ByteArray(4096)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                emit(JSONObject().put("type", type).put("data", String(buf, 0, n)))
                            }
                        }.apply { start() }
                    }
                    val code = p.waitFor()
                    pumps.forEach { it.join() }
                    emit(JSONObject().put("type", "exit").put("code", code))
                } catch (e: java.io.IOException) {
                    emit(JSONObject().put("type", "error").put("message", e.message))
                } finally {
                    runs.remove(runId)
                }
                sink.writeUtf8("0\r\n")
            }
        }
        return MockResponse.Builder().addHeader("Content-Type", "application/x-ndjson")
            .body(body).removeHeader("Content-Length").addHeader("Transfer-Encoding", "chunked").build()
    }

    private fun startTask(cmd: String, cwd: String): Task {
        val log = File.createTempFile("stub-task", ".log").apply { deleteOnExit() }
        val t = Task(nextId("t"), cmd, cwd, log, System.currentTimeMillis())
        try {
            t.process = shell(cmd, cwd).redirectErrorStream(true).redirectOutput(log).start()
        } catch (e: java.io.IOException) {
            t.error = e.message
        }
        tasks[t.id] = t
        return t
    }

    private fun taskJson(t: Task): JSONObject {
        val p = t.process
        val code = if (p == null || p.isAlive) null else p.exitValue()
        val status = when {
            p == null -> "error"
            p.isAlive -> "running"
            code == 0 -> "exited"
            else -> "error"
        }
        return JSONObject().put("id", t.id).put("cmd", t.cmd).put("cwd", t.cwd).put("status", status)
            .put("exitCode", code ?: JSONObject.NULL).put("started", t.started)
            .put("logTail", (t.error ?: t.log.readText()).takeLast(2000))
    }

    /** One item a file from `git status`, with its patch from `git diff`. */
    private fun changes(cwd: String): MockResponse {
        val dir = cwd.ifBlank { System.getProperty("user.dir") }
        fun git(vararg args: String): String {
            val p = ProcessBuilder(listOf("git", "-c", "core.quotepath=off") + args).directory(File(dir)).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            if (p.waitFor() > 1) throw IllegalStateException(out.trim())
            return out
        }
        val items = git("status", "--porcelain", "--untracked-files=all").lines().filter { it.length > 3 }.map { line ->
            val code = line.substring(0, 2)
            val file = line.substring(3).substringAfter(" -> ")
            val status = when {
                code == "??" -> "untracked"
                'R' in code -> "renamed"
                'A' in code -> "added"
                'D' in code -> "deleted"
                else -> "modified"
            }
            val patch = if (status == "untracked") git("diff", "--no-index", "--", "/dev/null", file)
                else git("diff", "HEAD", "-M", "--", file)
            JSONObject().put("file", file).put("status", status).put("patch", patch)
        }
        return ok(JSONObject().put("cwd", dir).put("items", JSONArray(items)))
    }

    private fun ok(o: JSONObject) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(o.toString()).build()

    private fun error(code: Int, message: String) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(JSONObject().put("error", message).toString()).build()
}

/** `main --host 127.0.0.1 --port 8788 --token <t> --favorites stubs/favorites.json` */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val stub = StubServer(opts["token"].orEmpty(), File(opts["favorites"] ?: "stubs/favorites.json"))
    val url = stub.start(opts["host"] ?: "127.0.0.1", (opts["port"] ?: "8788").toInt())
    println("Renmera stub server on $url (token: ${opts["token"].orEmpty().ifBlank { "none" }})")
    Thread.currentThread().join()
}
