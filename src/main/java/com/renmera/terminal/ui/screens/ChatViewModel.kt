/*
 * Runs the chat screen's side of the agent protocol: it keeps one WebSocket to the agent, a few
 * REST calls for auth, accounts and workspace profiles, and a single immutable state object that
 * the UI observes. Socket callbacks are posted to the main thread and sent by frame type to
 * handlers, and each handler replaces the state with a modified copy. Public actions either change
 * that state directly or send frames (connect, prompt, stop, list, delete), and the backend's
 * replies come back through the same frame path. The normal order is connect, then the open
 * callback sends a connect frame, then the "ready" frame fills in models and the session and
 * triggers a session list plus auth and workspace refreshes. Prompts sent while a turn runs wait
 * in a local queue that advances on each "turn_done", and drops trigger a capped exponential
 * reconnect.
 */
package com.renmera.terminal.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renmera.terminal.RenmeraApp
import com.renmera.terminal.data.AgentSocket
import com.renmera.terminal.data.ApiClient
import com.renmera.terminal.data.ServerProfile
import com.renmera.terminal.data.switchAccount
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import kotlin.math.min

/**
 * Owns the agent WebSocket connection and the chat state machine.
 *
 * On open it sends `connect` immediately; on a drop it auto-reconnects with capped exponential
 * backoff and re-sends `connect` to reattach the same session.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Backoff constants for scheduleReconnect: the delay is BASE_MS doubled per past attempt and
     * capped at MAX_MS, so attempts 0, 1, 2, 3, 4 wait 1000, 2000, 4000, 8000 and then 15000 ms,
     * not 16000.
     */
    companion object {
        private const val BASE_MS = 1000L
        private const val MAX_MS = 15_000L
    }

    /**
     * The cast requires the process Application to be RenmeraApp; any other Application class
     * makes construction throw ClassCastException.
     */
    private val settings = (application as RenmeraApp).settings
    /**
     * A single socket instance is reused across every reconnect; its listener is installed once in
     * init.
     */
    private val socket = AgentSocket()
    /**
     * In this class the plain HTTP client is used only by wakeServer for its fire-and-forget
     * request.
     */
    private val http = OkHttpClient()
    // REST client built from the persisted backend coordinates.
    private val api: ApiClient get() = ApiClient(settings.serverUrl, settings.authToken)

    /**
     * The initial state is seeded from persisted settings; a blank stored reasoning falls back to
     * the default that ChatUiState itself declares.
     */
    private val _uiState = MutableStateFlow(
        ChatUiState(
            serverUrl = settings.serverUrl,
            model = settings.preferredModel,
            reasoning = settings.preferredReasoning.ifBlank { ChatUiState().reasoning },
            workingDir = settings.workingDir
        )
    )
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Every socket listener callback goes through this main-looper handler, so the handle* methods
     * and their state writes run on the main thread in the order the callbacks were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a delayed reconnect is pending; scheduleReconnect uses it as a guard so
     * at most one reconnect is pending at a time.
     */
    private var reconnectJob: Job? = null
    /**
     * Held so cancelLogin can cancel the polling coroutine started by login.
     */
    private var loginJob: Job? = null
    /**
     * Backoff exponent and attempt counter; handleOpen resets it to 0, and handleFailure uses it
     * to choose between Error and Reconnecting.
     */
    private var reconnectAttempts = 0
    /**
     * While true, close and failure callbacks are ignored and no reconnect is scheduled; connect
     * resets it to false.
     */
    private var manuallyClosed = false
    /**
     * Limits wakeServer to one request per outage; handleOpen clears it once a connection
     * succeeds.
     */
    private var wokeThisOutage = false
    /**
     * These three counters are pre-incremented, so the first message, approval and queue ids are
     * each 1.
     */
    private var nextMsgId = 0L
    private var nextApprovalId = 0L
    private var nextQueueId = 0L

    /**
     * The listener is installed before the first connect at the end of init, so no early callback
     * finds it unset.
     */
    init {
        socket.listener = object : AgentSocket.Listener {
            override fun onOpen() = post { handleOpen() }
            override fun onFrame(js: JSONObject) = post { handleFrame(js) }
            override fun onClosed(code: Int, reason: String) = post { handleClosed() }
            override fun onFailure(message: String) = post { handleFailure(message) }
        }

        // Apply project changes made elsewhere without re-emitting them.
        viewModelScope.launch {
            // Changes arriving here are applied with reconnect=true but not re-emitted, which
            // keeps a change from bouncing back to the app-wide flow.
            getApplication<RenmeraApp>().projectChanges.collect { path ->
                applyProjectChange(path, reconnect = true)
            }
        }

        // Auto-connect happens only when a server URL has already been saved; otherwise the UI
        // must call connectWith first.
        if (settings.serverUrl.isNotBlank()) connect()
    }

    // ---- public actions ----------------------------------------------------------------------

    /** Pin the working directory shown in the top bar (chat project path picker). */
    fun setWorkingDir(newPath: String, reconnect: Boolean = true) {
        // The path is trimmed, and an empty result is ignored, so whitespace-only input changes
        // nothing.
        val value = newPath.trim()
        if (value.isEmpty()) return
        // State is updated before emitting, so when this view model's own collector receives the
        // same path, applyProjectChange finds it equal to workingDir and returns early.
        applyProjectChange(value, reconnect = reconnect)
        getApplication<RenmeraApp>().emitProject(value)
    }

    private fun applyProjectChange(newPath: String, reconnect: Boolean) {
        // Blank and unchanged paths return early; the equality check is what stops duplicate
        // emissions from reloading the profile and resending connect.
        if (newPath.isBlank()) return
        if (newPath == _uiState.value.workingDir) return
        // The path is persisted first, so a later connect or reconnect in handleOpen already uses
        // the new project.
        settings.workingDir = newPath
        _uiState.value = _uiState.value.copy(
            workingDir = newPath,
            statusLine = "project: $newPath"
        )
        // Reload the workspace profile for the new project.
        refreshWorkspaceProfile()
        // The new directory is sent only over a live connection; when not Connected, handleOpen
        // sends the stored workingDir on the next successful open.
        if (reconnect && _uiState.value.status == ChatStatus.Connected) {
            socket.sendConnect(_uiState.value.sessionId, _uiState.value.model.ifBlank { null }, _uiState.value.reasoning, newPath)
        }
    }

    /**
     * Persists the trimmed coordinates, records a profile only if no saved profile matches all
     * three values, mirrors the URL and path into the state, then reconnects.
     */
    fun connectWith(serverUrl: String, token: String, workingDir: String) {
        settings.serverUrl = serverUrl.trim()
        settings.authToken = token.trim()
        settings.workingDir = workingDir.trim()
        // A saved profile with the same URL, token and working dir is not saved again.
        if (settings.profiles().none { it.serverUrl == settings.serverUrl && it.token == settings.authToken && it.workingDir == settings.workingDir }) settings.saveProfile(
            ServerProfile(
                "",
                "",
                settings.serverUrl,
                settings.authToken,
                settings.workingDir
            )
        )
        // The state copies the trimmed values from settings rather than the raw arguments, so the
        // UI shows exactly what was stored.
        _uiState.value = _uiState.value.copy(serverUrl = settings.serverUrl, workingDir = settings.workingDir)
        connect()
    }

    /**
     * The order matters: a pending delayed reconnect is cancelled first so it cannot open a second
     * connection, then the old socket is closed and a new one opened with the current sessionId so
     * the backend can reattach it.
     */
    fun connect() {
        cancelReconnect()
        manuallyClosed = false
        _uiState.value = _uiState.value.copy(status = ChatStatus.Connecting, error = null)
        socket.close()
        socket.connect(settings.serverUrl, settings.authToken, _uiState.value.sessionId)
    }

    /**
     * Empty or whitespace-only text is ignored; otherwise the prompt is sent at once when idle, or
     * queued while a turn runs.
     */
    fun sendPrompt(text: String) {
        val prompt = text.trim()
        if (prompt.isEmpty()) return
        // While a turn is running, queue the prompt instead of sending it.
        if (_uiState.value.running) {
            val s = _uiState.value
            // A queued prompt gets a fresh id and status "queued"; it starts later from
            // handleTurnDone or resumeQueue, never from here.
            val qId = ++nextQueueId
            _uiState.value = s.copy(queue = s.queue + QueueItem(id = qId, prompt = prompt, status = "queued"))
            return
        }
        startTurn(prompt)
    }

    /**
     * Appends the user message plus an empty assistant placeholder, so streamed text, reasoning
     * and tool entries that follow attach to that placeholder as the last assistant message.
     */
    private fun startTurn(prompt: String) {
        val s = _uiState.value
        val userMsg = ChatMsg(id = nextId(), role = "user", text = prompt)
        val assistantMsg = ChatMsg(id = nextId(), role = "assistant", text = "")
        _uiState.value = s.copy(
            running = true,
            messages = s.messages + userMsg + assistantMsg,
            statusLine = "mengirim…",
            error = null,
            jumpToLatest = true
        )
        // The frame uses the snapshot taken before the copy; a blank model or working dir is sent
        // as null.
        socket.sendPrompt(prompt, s.sessionId, s.model.ifBlank { null }, s.reasoning, s.workingDir.ifBlank { null })
    }

    /** Mark a queue item as queued again and send it right away if idle. */
    fun retryFromQueue(id: Long) {
        val queue = _uiState.value.queue
        // An unknown id makes this a no-op, with no state change.
        val toRetry = queue.firstOrNull { it.id == id } ?: return
        val updated = queue.map { q ->
            if (q.id == id) q.copy(status = "queued", summary = null) else q
        }
        _uiState.value = _uiState.value.copy(queue = updated)
        // When idle and not paused the prompt is sent directly, and the item is marked "running" as
        // resumeQueue does, so handleTurnDone settles it instead of starting it again.
        if (!_uiState.value.running && !_uiState.value.queuePaused) {
            markQueueRunning(id)
            sendPrompt(toRetry.prompt)
        }
    }

    /**
     * Stops the turn locally without waiting for the backend's "stopped" frame and marks every
     * queue item "stopped"; both resumeQueue and handleTurnDone treat "stopped" items as startable
     * again.
     */
    fun stop() {
        val s = _uiState.value
        socket.sendStop(s.sessionId)
        val stopped = s.queue.map { it.copy(status = "stopped") }
        _uiState.value = s.copy(
            running = false,
            queue = stopped,
            queuePaused = false,
            statusLine = "menghentikan…"
        )
    }

    /**
     * An out-of-range index removes nothing, but the state is still reassigned with an equal copy
     * of the queue.
     */
    fun removeQueued(index: Int) {
        val s = _uiState.value
        val newQ = s.queue.toMutableList()
        if (index in newQ.indices) newQ.removeAt(index)
        _uiState.value = s.copy(queue = newQ)
    }

    /**
     * Swaps the item with the one delta positions away; for example, index 2 with delta -1 swaps
     * items 1 and 2. If either position is out of range, nothing changes.
     */
    fun moveQueued(index: Int, delta: Int) {
        val s = _uiState.value
        val newQ = s.queue.toMutableList()
        val j = index + delta
        if (index in newQ.indices && j in newQ.indices) {
            val t = newQ[index]; newQ[index] = newQ[j]; newQ[j] = t
            _uiState.value = s.copy(queue = newQ)
        }
    }

    /**
     * Only the prompt text changes; the item's id and status stay as they were.
     */
    fun editQueued(index: Int, newPrompt: String) {
        val s = _uiState.value
        val newQ = s.queue.toMutableList()
        if (index in newQ.indices) {
            newQ[index] = newQ[index].copy(prompt = newPrompt)
            _uiState.value = s.copy(queue = newQ)
        }
    }

    /**
     * Pausing does not stop a running turn; it only stops handleTurnDone from settling and
     * advancing the queue, and stops retryFromQueue from sending directly.
     */
    fun pauseQueue() {
        _uiState.value = _uiState.value.copy(queuePaused = true)
    }

    fun resumeQueue() {
        _uiState.value = _uiState.value.copy(queuePaused = false)
        // Kick the next queued prompt if we are idle.
        if (!_uiState.value.running) {
            // Unlike handleTurnDone, which restarts only "queued" and "stopped" items, resume also
            // restarts the first "failed" item.
            val next = _uiState.value.queue.firstOrNull { it.status == "queued" || it.status == "stopped" || it.status == "failed" }
            if (next != null) {
                val q = _uiState.value.queue.toMutableList()
                // The item is marked "running" before the turn starts, so handleTurnDone can find
                // it and record its result.
                q[q.indexOf(next)] = next.copy(status = "running")
                _uiState.value = _uiState.value.copy(queue = q)
                startTurn(next.prompt)
            }
        }
    }

    /**
     * Clears the one-shot scroll request that startTurn sets, once the UI has acted on it.
     */
    fun releaseJumpToLatest() {
        _uiState.value = _uiState.value.copy(jumpToLatest = false)
    }

    /** Marks a queue item as running. */
    fun markQueueRunning(id: Long) {
        val q = _uiState.value.queue.toMutableList()
        val idx = q.indexOfFirst { it.id == id }
        if (idx >= 0) q[idx] = q[idx].copy(status = "running")
        _uiState.value = _uiState.value.copy(queue = q)
    }

    /**
     * Sets the item to "success" or "failed" with the given summary; an unknown id changes
     * nothing.
     */
    fun markQueueResult(id: Long, ok: Boolean, summary: String?) {
        val q = _uiState.value.queue.toMutableList()
        val idx = q.indexOfFirst { it.id == id }
        if (idx >= 0) q[idx] = q[idx].copy(status = if (ok) "success" else "failed", summary = summary)
        _uiState.value = _uiState.value.copy(queue = q)
    }

    /**
     * The local id and messages are cleared and connect is sent with a null session; the backend's
     * next "ready" frame supplies the new sessionId through handleReady.
     */
    fun newSession() {
        val s = _uiState.value
        _uiState.value = s.copy(sessionId = null, messages = emptyList(), statusLine = "percakapan baru")
        socket.sendConnect(null, s.model.ifBlank { null }, s.reasoning, s.workingDir.ifBlank { null })
    }

    /**
     * The history is cleared rather than loaded here, and the status line shows only the first 8
     * characters of the id.
     */
    fun openSession(id: String) {
        val s = _uiState.value
        _uiState.value = s.copy(sessionId = id, messages = emptyList(), statusLine = "dibuka: ${id.take(8)}")
        socket.sendConnect(id, s.model.ifBlank { null }, s.reasoning, s.workingDir.ifBlank { null })
    }

    /**
     * When the current session is deleted, it is also cleared locally; the backend's "deleted"
     * frame then adds a system note and asks for a fresh list.
     */
    fun deleteSession(id: String) {
        socket.sendDelete(id)
        if (id == _uiState.value.sessionId) {
            _uiState.value = _uiState.value.copy(sessionId = null, messages = emptyList())
        }
    }

    fun refreshSessions() {
        socket.sendList()
    }

    /** Select a model and remember it as the preferred one. */
    fun setModel(model: String, reconnectSession: Boolean = true) {
        val s = _uiState.value
        _uiState.value = s.copy(model = model)
        settings.preferredModel = model
        if (reconnectSession) {
            socket.sendConnect(s.sessionId, model, s.reasoning, s.workingDir.ifBlank { null })
        }
        // Save the choice to the workspace profile.
        persistWorkspaceProfile()
    }

    /**
     * Unlike setModel, this always resends connect so the session takes the new reasoning level at
     * once.
     */
    fun setReasoning(reasoning: String) {
        val s = _uiState.value
        _uiState.value = s.copy(reasoning = reasoning)
        settings.preferredReasoning = reasoning
        socket.sendConnect(s.sessionId, s.model.ifBlank { null }, reasoning, s.workingDir.ifBlank { null })
        persistWorkspaceProfile()
    }

    /**
     * Reopens the socket and, in parallel, re-reads auth; the two do not wait on each other.
     */
    fun retryNow() {
        connect()
        refreshAuth()
    }

    // ---- Accounts (auth + multi-account) -----------------------------------------------------

    /** Refresh the backend's auth and accounts state next to the agent socket. */
    fun refreshAuth() {
        viewModelScope.launch {
            val status = api.getAuthStatus()
            _uiState.value = _uiState.value.copy(
                loggedIn = status.loggedIn,
                authEmail = status.email ?: _uiState.value.authEmail,
                authSource = status.source ?: _uiState.value.authSource,
                authExpired = status.expired,
                authMessage = status.message
            )
            // When signed out, the account list is emptied and the account and login URL requests
            // are skipped.
            if (!status.loggedIn) {
                _uiState.value = _uiState.value.copy(accounts = emptyList())
                return@launch
            }
            // Signed in — pull the account switcher too.
            val accounts = api.getAccounts()
            _uiState.value = _uiState.value.copy(accounts = accounts)
            // Grab a browser login URL so the "Open login in browser" button has something to open.
            val loginUrl = api.getLoginUrl()
            if (loginUrl != null) {
                _uiState.value = _uiState.value.copy(loginUrl = loginUrl)
            }
        }
    }

    /**
     * Phone-driven sign-in: start a login attempt, open the returned loginUrl in the system
     * browser, then poll the attempt's status until it resolves, then refreshAuth(). Surfaces
     * progress in loginStatus.
     */
    fun login() {
        if (_uiState.value.loginRunning) return
        loginJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loginRunning = true, loginStatus = "Menyiapkan login…", error = null)
            // A null attempt means the login could not start; the running flag is cleared so the
            // user can try again.
            val attempt = api.startLogin()
            if (attempt == null) {
                _uiState.value = _uiState.value.copy(loginRunning = false, loginStatus = "Gagal memulai login — cek server.")
                return@launch
            }
            _uiState.value = _uiState.value.copy(loginUrl = attempt.loginUrl, loginStatus = "Selesaikan login di browser…")
            // Open the login URL in the system browser.
            val ctx = getApplication<Application>()
            // Starting an activity from the application context rather than an Activity requires
            // FLAG_ACTIVITY_NEW_TASK; if no app can handle the URL, the failure is swallowed and
            // the URL stays in state.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(attempt.loginUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            } catch (_: Throwable) { /* no browser available; the button still has the URL */ }

            // Poll until done / expired, with a hard ~3 min ceiling.
            val deadline = System.currentTimeMillis() + 180_000
            // cancelLogin cancels this loop at its delay or poll, so a login started right after
            // it is not ended by this stale attempt. Polls every 2 s for at most 180 s, about 90 polls.
            while (System.currentTimeMillis() < deadline && _uiState.value.loginRunning) {
                // The delay comes before each poll, so the first status check happens about 2 s
                // after the browser opens.
                delay(2000)
                val s = api.loginStatus(attempt.attemptId)
                // On success the flag is cleared before refreshAuth, and the confirmation names
                // the email only when the backend returned one.
                if (s.done) {
                    _uiState.value = _uiState.value.copy(
                        loginRunning = false,
                        loginStatus = "Login berhasil" + (s.email?.let { " sebagai $it" } ?: "")
                    )
                    refreshAuth()
                    return@launch
                }
                if (s.expired) {
                    _uiState.value = _uiState.value.copy(loginRunning = false, loginStatus = "Login kedaluwarsa — coba lagi.")
                    return@launch
                }
            }
            // Reached only when the deadline passes without the attempt reporting done or expired.
            _uiState.value = _uiState.value.copy(loginRunning = false, loginStatus = "Login timeout — tutup browser lalu coba lagi.")
        }
    }

    /** Cancel an in-flight polling loop and let the user retry. */
    fun cancelLogin() {
        // The job is cancelled before the flag is cleared, and loginStatus keeps its last text.
        loginJob?.cancel()
        _uiState.value = _uiState.value.copy(loginRunning = false)
    }

    /** Switch the active account, then re-read status/accounts and reconnect so the agent socket
     *  picks up the new active account. */
    fun switchAccount(accountId: String) {
        viewModelScope.launch {
            // The previous login message is cleared first, so only a failure leaves new text
            // behind.
            _uiState.value = _uiState.value.copy(loginStatus = null)
            val ok = api.switchAccount(accountId)
            if (ok) {
                // refreshAuth returns right after launching its own coroutine, so the connect
                // frame below is sent without waiting for the refreshed account data.
                refreshAuth()
                // Re-attach the agent socket with the new account.
                val s = _uiState.value
                socket.sendConnect(s.sessionId, s.model.ifBlank { null }, s.reasoning, s.workingDir.ifBlank { null })
            } else {
                _uiState.value = _uiState.value.copy(loginStatus = "Gagal ganti akun.")
            }
        }
    }

    /** Sign out of the active backend account, then refresh auth/accounts. */
    fun signOut() {
        viewModelScope.launch {
            val ok = api.signOut()
            if (ok) {
                _uiState.value = _uiState.value.copy(
                    loggedIn = false,
                    authEmail = null,
                    authExpired = false,
                    authMessage = "Signed out",
                    accounts = emptyList()
                )
                refreshAuth()
            }
        }
    }

    /** Expose the cached browser login URL for the "Open login in browser" button. */
    fun openLoginUrl(): String? {
        val cached = _uiState.value.loginUrl
        if (cached != null) {
            // Best-effort refresh in the background for a fresh loginUrl.
            viewModelScope.launch {
                val fresh = api.getLoginUrl()
                if (fresh != null) _uiState.value = _uiState.value.copy(loginUrl = fresh)
            }
            return cached
        }
        return null
    }

    /** Reload the workspace profile and instruction files for the current project. */
    fun refreshWorkspaceProfile() {
        viewModelScope.launch {
            val cwd = _uiState.value.workingDir
            if (cwd.isBlank()) return@launch
            val profiles = api.getWorkspaceProfiles()
            val profile = profiles.firstOrNull { it.cwd == cwd }
            val instructions = api.getWorkspaceInstructions(cwd)
            _uiState.value = _uiState.value.copy(
                workspaceInstructionFiles = instructions.files,
                workspaceInstructionBytes = instructions.length,
                workspaceProfile = profile
            )
        }
    }

    /** Persist the current model + reasoning for the current project. */
    private fun persistWorkspaceProfile() {
        val s = _uiState.value
        val cwd = s.workingDir
        if (cwd.isBlank()) return
        viewModelScope.launch {
            api.saveWorkspaceProfile(cwd, s.model, s.reasoning)
        }
    }

    /**
     * The pending reconnect is cancelled before the socket closes, so a delayed reconnect cannot
     * reopen it after the view model is cleared.
     */
    override fun onCleared() {
        cancelReconnect()
        socket.close()
    }

    // ---- frame handling ----------------------------------------------------------------------

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * A successful open resets the backoff and the once-per-outage wake flag, then sends connect
     * so the backend attaches the current session, or starts a new one when sessionId is null.
     */
    private fun handleOpen() {
        reconnectAttempts = 0
        wokeThisOutage = false
        val s = _uiState.value
        _uiState.value = s.copy(status = ChatStatus.Connected, error = null)
        socket.sendConnect(s.sessionId, s.model.ifBlank { null }, s.reasoning, s.workingDir.ifBlank { null })
    }

    /**
     * A close from the server side reuses the same backoff as a failure, but without setting an
     * error or waking the server.
     */
    private fun handleClosed() {
        if (manuallyClosed) return
        scheduleReconnect()
    }

    /**
     * The first failure (attempts 0) shows Error with the raw message; later ones show
     * Reconnecting and an attempt number, so with reconnectAttempts 2 the text reads attempt 3.
     */
    private fun handleFailure(message: String) {
        if (manuallyClosed) return
        _uiState.value = _uiState.value.copy(
            status = if (reconnectAttempts == 0) ChatStatus.Error else ChatStatus.Reconnecting,
            error = if (reconnectAttempts == 0) message
                else "Gagal terhubung (percobaan ${reconnectAttempts + 1}): $message"
        )
        // The wake request goes out only on the first failure of an outage, not on every retry.
        if (!wokeThisOutage) {
            wokeThisOutage = true
            wakeServer()
        }
        scheduleReconnect()
    }

    /**
     * The guard prevents a close and a failure for the same drop from scheduling two reconnects.
     */
    private fun scheduleReconnect() {
        if (reconnectJob != null) return
        // Clamp the shift so the backoff stays capped during long outages.
        val delayMs = min(MAX_MS, BASE_MS * (1 shl reconnectAttempts.coerceAtMost(30)))
        // The delay is computed before the increment, so the first reconnect waits BASE_MS.
        reconnectAttempts++
        _uiState.value = _uiState.value.copy(status = ChatStatus.Reconnecting)
        reconnectJob = viewModelScope.launch {
            delay(delayMs)
            // The field is cleared before connecting, so a failure from this attempt can schedule
            // the next one. socket.connect is called directly rather than connect(), so the
            // attempt counter and status are kept.
            reconnectJob = null
            socket.connect(settings.serverUrl, settings.authToken, _uiState.value.sessionId)
        }
    }

    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * Shared by every message type, so ids stay unique across user, assistant and sys messages.
     */
    private fun nextId(): Long = ++nextMsgId

    /** Best-effort wake request to the server, fired once per outage. */
    private fun wakeServer() {
        // The trailing slash is stripped so a URL saved with a trailing slash does not produce a
        // double slash before the path.
        val base = settings.serverUrl.trim().trimEnd('/')
        if (base.isBlank()) return
        val req = Request.Builder()
            .url("$base/api/wake")
            .apply { if (settings.authToken.isNotBlank()) addHeader("x-auth-token", settings.authToken) }
            .build()
        // The request is asynchronous and its outcome is ignored; the response is closed so OkHttp
        // can release the connection.
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    // ---- agent protocol → UI state -----------------------------------------------------------

    private fun handleFrame(js: JSONObject) {
        // optString returns an empty string when "type" is missing, so frames without a type, like
        // unknown types, are ignored.
        when (js.optString("type")) {
            "ready" -> handleReady(js)
            "admission" -> handleAdmission(js)
            "turn_start" -> updateRunning(true, "agent bekerja…")
            "event" -> handleEvent(js.optJSONObject("event"))
            "turn_done" -> handleTurnDone(js.optJSONObject("output"))
            "stopped" -> updateRunning(false, "dihentikan.")
            "sessions" -> handleSessions(js.optJSONArray("sessions"))
            "deleted" -> {
                pushSys("percakapan dihapus (slot dilepas).")
                socket.sendList()
            }
            "error" -> handleError(js)
        }
    }

    /**
     * Merges the backend's handshake into state: option lists, the model and reasoning choice, the
     * session id and auth fields, each falling back to current values when absent.
     */
    private fun handleReady(js: JSONObject) {
        val session = js.optJSONObject("session")
        val auth = js.optJSONObject("auth")
        val s = _uiState.value
        val modelOptions = optStringArray(js, "modelOptions")
        val modelInfo = optModelInfo(js.optJSONArray("modelMetadata"))
        val reasoningOptions = optStringArray(js, "reasoningOptions")

        val sessionModel = session?.optString("model").orEmpty().takeIf { it.isNotBlank() }
        val defaultModel = js.optString("defaultModel").takeIf { it.isNotBlank() }
        val storedModel = settings.preferredModel.takeIf { it.isNotBlank() }
        // Newly reported options come first, and distinct removes duplicates while keeping the
        // first occurrence.
        val mergedOptions = (modelOptions + s.modelOptions).distinct()

        // For example: if the session reports no model, the current pick "a" is kept when it is
        // among the merged options or when no options are known; if it is not offered, the stored
        // preference wins, then the backend default, then the current value.
        val resolvedModel = when {
            // Backend echoed the session's model — trust it.
            !sessionModel.isNullOrBlank() -> sessionModel
            // No model reported: keep the current pick if it is still offered.
            s.model.isNotBlank() && (mergedOptions.contains(s.model) || mergedOptions.isEmpty()) -> s.model
            // Otherwise: stored phone pick → backend default → whatever we had.
            else -> storedModel ?: defaultModel ?: s.model
        }
        // Reasoning falls back from the session's value to the current pick, then the stored
        // preference, and finally "medium".
        val resolvedReasoning = session?.optString("reasoning").orEmpty().ifBlank {
            when {
                s.reasoning.isNotBlank() -> s.reasoning
                settings.preferredReasoning.isNotBlank() -> settings.preferredReasoning
                else -> "medium"
            }
        }

        _uiState.value = s.copy(
            status = ChatStatus.Connected,
            // Empty option lists keep the ones already loaded.
            modelOptions = modelOptions.ifEmpty { s.modelOptions },
            modelInfo = modelInfo.ifEmpty { s.modelInfo },
            reasoningOptions = reasoningOptions.ifEmpty { s.reasoningOptions },
            model = resolvedModel,
            reasoning = resolvedReasoning,
            sessionId = session?.optString("id") ?: s.sessionId,
            loggedIn = auth?.optBoolean("loggedIn") ?: s.loggedIn,
            authEmail = auth?.optString("email")?.takeIf { it.isNotBlank() } ?: s.authEmail,
            authSource = auth?.optString("source")?.takeIf { it.isNotBlank() } ?: s.authSource,
            authExpired = auth?.optBoolean("expired") ?: s.authExpired,
            authMessage = auth?.optString("message")?.takeIf { it.isNotBlank() } ?: s.authMessage,
            error = null
        )
        // After each ready frame, the session list is requested, and auth plus the workspace
        // profile are refreshed in the background.
        socket.sendList()
        // Refresh auth/accounts and the workspace profile alongside the agent socket.
        refreshAuth()
        refreshWorkspaceProfile()
    }

    /**
     * Entries that are not objects are skipped. "available" defaults to true, and tab counts
     * become null rather than 0 when the key is absent.
     */
    private fun optModelInfo(arr: JSONArray?): List<ModelInfo> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ModelInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                ModelInfo(
                    id = o.optString("id"),
                    label = o.optString("label"),
                    tier = o.optString("tier"),
                    available = o.optBoolean("available", true),
                    usedTabs = if (o.has("usedTabs")) o.optInt("usedTabs") else null,
                    maxTabs = if (o.has("maxTabs")) o.optInt("maxTabs") else null,
                    unlimited = o.optBoolean("unlimited")
                )
            )
        }
        return out
    }

    /**
     * Returns an empty list when the key is missing or not an array; each element is taken through
     * optString.
     */
    private fun optStringArray(js: JSONObject, key: String): List<String> {
        val arr = js.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) out.add(arr.optString(i))
        return out
    }

    /**
     * "trying" keeps the running indicator on while a free session is requested; other statuses
     * only add a system note, using the message or, when that is blank, the status itself.
     */
    private fun handleAdmission(js: JSONObject) {
        when (js.optString("status")) {
            // A free session is being requested; keep the running indicator and name the model.
            "trying" -> updateRunning(true, "requesting a free session (${js.optString("model")})…")
            "active" -> pushSys("free session active: ${js.optString("model")}")
            else -> pushSys(js.optString("message").ifBlank { js.optString("status") })
        }
    }

    /** Routes an agent event to the matching message update. */
    private fun handleEvent(ev: JSONObject?) {
        if (ev == null) return
        when (ev.optString("type")) {
            "thinking", "reasoning", "reasoning_text" ->
                appendReasoning(ev.optString("message").ifBlank { ev.optString("text") })
            "tool_call" -> handleToolCall(ev)
            "tool_result" -> updateLastToolDone(detailOf(ev))
            "assistant_text" -> appendAssistant(ev.optString("message"))
            "error" -> pushSys("agent error: ${ev.optString("message").take(300)}")
            // Content part: only tool-call parts are handled.
            "content" -> handleContentEvent(ev)
        }
    }

    /** Handle a generic content part and route to the matching UI update. */
    private fun handleContentEvent(ev: JSONObject) {
        val part = ev.optJSONObject("part") ?: return
        when (part.optString("type")) {
            "tool-call" -> handleToolCallPart(part, ev)
        }
    }

    /** Tool-call content part; ask_user and proposed edits always need approval. */
    private fun handleToolCallPart(part: JSONObject, ev: JSONObject) {
        val tool = part.optString("toolName")
        val requiresApproval = ev.optBoolean("requiresApproval", false) ||
            part.optString("toolName") == "ask_user" ||
            part.optString("toolName") == "propose_write_file" ||
            part.optString("toolName") == "propose_str_replace"
        val args = part.optJSONObject("input") ?: JSONObject()
        appendTool(ToolUi(name = tool.ifBlank { "tool" }, status = "running", detail = args.toString().take(300)))
        if (requiresApproval) {
            queueApproval(tool, args, part.optString("toolCallId"), ev.optBoolean("requiresApproval", false))
        }
    }

    /** Handles a tool_call event. */
    private fun handleToolCall(ev: JSONObject) {
        val tool = ev.optString("toolName").ifBlank { ev.optString("name") }.ifBlank { "tool" }
        val requiresApproval = ev.optBoolean("requiresApproval", false)
        val args = ev.optJSONObject("input") ?: ev.optJSONObject("args") ?: JSONObject()
        appendTool(ToolUi(name = tool, status = "running", detail = args.toString().take(300)))
        if (requiresApproval) {
            queueApproval(tool, args, ev.optString("toolCallId"), requiresApproval)
        }
    }

    /** Queue a pending approval (write/shell/ask_user) for the chat to surface as a card. */
    private fun queueApproval(tool: String, args: JSONObject, callId: String, requiresApproval: Boolean) {
        if (_uiState.value.pendingApproval != null) return // one at a time
        val s = _uiState.value
        val questions = if (tool == "ask_user") parseAskQuestions(args) else emptyList()
        _uiState.value = s.copy(
            pendingApproval = ApprovalItem(
                id = ++nextApprovalId,
                toolCallId = callId,
                toolName = tool,
                args = args.toString().take(2000),
                requiresApproval = requiresApproval || tool == "ask_user",
                questions = questions
            )
        )
    }

    /**
     * Questions with no options array, or whose options all lack a label, are skipped; each kept
     * question keeps its original position i, so answer keys still match the source array when
     * earlier entries were skipped.
     */
    private fun parseAskQuestions(args: JSONObject): List<ApprovalQuestion> {
        val arr = args.optJSONArray("questions") ?: return emptyList()
        val out = mutableListOf<ApprovalQuestion>()
        for (i in 0 until arr.length()) {
            val q = arr.optJSONObject(i) ?: continue
            val optArr = q.optJSONArray("options") ?: continue
            val opts = mutableListOf<ApprovalOption>()
            for (j in 0 until optArr.length()) {
                val o = optArr.optJSONObject(j) ?: continue
                val label = o.optString("label")
                if (label.isNotBlank()) {
                    opts.add(ApprovalOption(label, o.optString("description").ifBlank { null }))
                }
            }
            if (opts.isEmpty()) continue
            out.add(
                ApprovalQuestion(
                    index = i,
                    question = q.optString("question"),
                    header = q.optString("header").ifBlank { null },
                    multiSelect = q.optBoolean("multiSelect", false),
                    options = opts
                )
            )
        }
        return out
    }

    /**
     * Resolve the current pending approval.
     *   • ask_user: pass the user's answers map { questionIndex: [chosen labels] }.
     *   • write/shell: pass approved=true/false.
     * Clears the approval and auto-sends the reply as a follow-up prompt so the agent can continue.
     */
    fun submitApproval(approved: Boolean, answers: Map<Int, List<String>> = emptyMap()) {
        val cur = _uiState.value.pendingApproval ?: return

        val reply: String = if (cur.toolName == "ask_user") {
            val sb = StringBuilder()
            sb.append("User menjawab pertanyaan agent:\n")
            for (q in cur.questions) {
                val ans = answers[q.index] ?: emptyList()
                sb.append("- ").append(q.question).append("\n")
                if (ans.isEmpty()) {
                    sb.append("  (tidak dijawab)\n")
                } else {
                    for (a in ans) sb.append("  • ").append(a).append("\n")
                }
            }
            sb.toString()
        } else {
            // The approval text includes up to 1000 characters of the args and the rejection text
            // up to 500.
            if (approved) {
                "User menyetujui alat ${cur.toolName} dengan argumen:\n${cur.args.take(1000)}"
            } else {
                "User menolak alat ${cur.toolName}. Jangan panggil alat ini lagi dengan argumen yang sama.\nArgumen yang ditolak: ${cur.args.take(500)}"
            }
        }

        // Clear the approval BEFORE submitting so the UI snaps back immediately.
        _uiState.value = _uiState.value.copy(pendingApproval = null)

        // Auto-send the reply as a follow-up prompt (or queue if the agent is still running).
        sendPrompt(reply)
    }

    /**
     * A turn counts as ok when no output came or its type is not "error"; a statusCode of 0 or
     * less is treated as absent.
     */
    private fun handleTurnDone(output: JSONObject?) {
        val ok = output == null || output.optString("type") != "error"
        val statusText = output?.optString("type") ?: "ok"
        if (!ok) {
            val code = output?.optInt("statusCode")?.takeIf { it > 0 }
            pushSys("turn error: ${cleanErrorMessage(output?.optString("message").orEmpty(), code)}")
        }
        updateRunning(false, if (!ok) "gagal" else "selesai ($statusText)")

        // Mark the current prompt's result, then auto-start the next queued prompt.
        if (!_uiState.value.queuePaused) {
            // For example, with queue [A success, B running, C queued] and ok, B becomes success,
            // the leading finished items are dropped leaving [C], and C is marked running and
            // started. If every item is finished, the queue becomes empty.
            val s = _uiState.value
            val q = s.queue.toMutableList()
            // The item that started this turn is the one marked "running" when it was sent; the last
            // such item is taken.
            val running = q.indexOfLast { it.status == "running" }
            // With the queue paused, none of this runs, so a "running" item stays "running" until
            // the queue resumes.
            if (running >= 0) {
                q[running] = q[running].copy(
                    status = if (ok) "success" else "failed",
                    summary = statusText
                )
            }
            // Drop the leading already-worked entries.
            val firstOpen = q.indexOfFirst { it.status != "success" && it.status != "failed" }
            val compact = if (firstOpen >= 0) q.drop(firstOpen) else emptyList()
            _uiState.value = s.copy(queue = compact)

            val next = compact.indexOfFirst { it.status == "queued" || it.status == "stopped" }
            if (next >= 0) {
                val q2 = _uiState.value.queue.toMutableList()
                q2[next] = q2[next].copy(status = "running")
                _uiState.value = _uiState.value.copy(queue = q2)
                startTurn(q2[next].prompt)
            }
        }
        // The session list is refreshed after every turn, whether or not the queue advanced.
        socket.sendList()
    }

    /**
     * Adds the friendly text as a system note, ends the running turn and clears the status line;
     * authMessage is replaced only by frames without a status, and only when their message is not
     * blank.
     */
    private fun handleError(js: JSONObject) {
        val status = js.optString("status")
        val msg = js.optString("message")
        pushSys("⚠ ${friendlyError(status, msg, js)}")
        // Update auth fields from the error frame and end the running turn.
        _uiState.value = _uiState.value.copy(
            authExpired = js.optBoolean("authExpired", _uiState.value.authExpired),
            authMessage = if (status.isBlank()) msg.take(400).takeIf { it.isNotBlank() } ?: _uiState.value.authMessage
                else _uiState.value.authMessage,
            running = false,
            statusLine = null
        )
        // When the frame carries a `limits` snapshot, surface the numbers.
        val limits = js.optJSONObject("limits")
        if (limits != null) {
            val line = summarizeLimits(limits)
            if (line.isNotBlank()) pushSys("limits: $line")
        }
        // Only these two statuses trigger the automatic model switch, after the note above has
        // been added.
        if (status == "premium_slot_taken" || status == "model_unavailable") {
            pushSys("→ Automatically trying a free model (mimo-v2.5) to get past the premium slot.")
            fallBackToFreeModel()
        }
    }

    /** One-line summary of a `limits` snapshot. */
    private fun summarizeLimits(l: JSONObject): String {
        val parts = mutableListOf<String>()
        l.optJSONObject("sessionCounts")?.let { sc ->
            val premium = sc.optInt("premium", -1)
            val unlimited = sc.optInt("unlimited", -1)
            val reset = sc.optString("nextExpiryAt").ifBlank { sc.optString("resetAt") }
            val base = "premium=$premium unlimited=$unlimited"
            parts.add(if (reset.isNotBlank()) "$base (free: $reset)" else base)
        }
        return parts.joinToString(", ")
    }

    /**
     * Map raw (often multi-line stack) backend errors and HTTP codes to a short explanation.
     * When [code] is provided, its human mapping wins over any cleaned raw text.
     */
    private fun cleanErrorMessage(raw: String, code: Int? = null): String {
        if (raw.isBlank()) {
            return code?.let { humanHttpCode(it) } ?: "Agent error (see server console for details)"
        }
        // Take only the first line (drop the "    at ..." stack).
        val first = raw.lineSequence().firstOrNull().orEmpty()
        // Strip trailing anything that looks like "    at ..." remainder.
        val cleaned = first.replace(Regex("""\s+at\s+.*$"""), "").trim()
        // Known patterns.
        val normalized = when {
            // A known HTTP code takes precedence over pattern matches; unmatched text longer than
            // 220 characters is cut to 220 and marked with an ellipsis.
            code != null -> humanHttpCode(code)
            cleaned.contains("AI_APICallError", true) ->
                "Failed to call the Renmera API (HTTP error). Try again or switch models."
            cleaned.contains("rate_limit", true) ->
                "Renmera rate limit reached. Wait a moment."
            cleaned.contains("insufficient_credit", true) || cleaned.contains("spend_limit", true) ->
                "Free usage is used up for this session."
            else -> if (cleaned.length > 220) cleaned.take(220) + "…" else cleaned
        }
        // If cleaning left nothing, for example because the first line was blank, the first 220
        // characters of the raw text are shown instead.
        return normalized.ifBlank { raw.take(220) }
    }

    /**
     * Codes not listed, including any outside 500 to 599, get the generic line that states the
     * number.
     */
    private fun humanHttpCode(code: Int): String = when {
        code == 401 -> "Your Renmera session expired. Sign in again in the Accounts tab."
        code == 402 -> "Free usage is used up for this model. It resets automatically at midnight Pacific."
        code == 403 -> "The selected model isn't available for your account. Pick a different model."
        code == 429 -> "Rate limited by Renmera — too many requests. Try again shortly."
        code == 408 -> "The Renmera backend timed out. Try again."
        code in 500..599 -> "Renmera backend error (HTTP $code). Try again or switch models."
        else -> "Renmera backend returned HTTP $code."
    }

    /** Map a structured status code to guidance the user can act on. */
    private fun friendlyError(status: String, raw: String, js: JSONObject): String {
        if (status.isBlank()) return cleanErrorMessage(raw)
        return when (status) {
            "unauthenticated", "ip_capped", "rate_limited", "banned", "model_unavailable",
            "spend_limited", "request_timeout", "country_blocked", "premium_slot_taken", "upstream_5xx" ->
                raw.ifBlank { fallbackStatusText(status) }
            "run_error" ->
                cleanErrorMessage(raw)
            "aborted" ->
                "Turn stopped or connection lost."
            else -> cleanErrorMessage(raw).ifBlank { status }
        }
    }

    /** Default text for a status code when the backend sent no message. */
    private fun fallbackStatusText(status: String): String = when (status) {
        "unauthenticated" ->
            "Your Renmera session expired. Sign in again in the Accounts tab."
        "ip_capped" ->
            "Other people are already using Renmera from your network. Try again in a few minutes."
        "rate_limited" ->
            "Daily limit reached for this model. Try an unlimited model or come back after the reset."
        "banned" ->
            "This account has been suspended and can't use Renmera."
        "model_unavailable" ->
            "This model isn't available right now. Try another model."
        "spend_limited" ->
            "Free usage is used up for this period. It resets automatically at midnight Pacific."
        "request_timeout" ->
            "The Renmera backend timed out. Try again."
        "country_blocked" ->
            "Free mode is not available from your current network."
        "premium_slot_taken" ->
            "Another tab is using a premium model. Switch this tab to an unlimited model, or change the other tab."
        "upstream_5xx" ->
            "The Renmera backend is having issues (HTTP 5xx). Try again shortly."
        else -> status
    }

    /**
     * Swap the model to a free fallback for this tab when the premium slot can't be acquired.
     * Only triggers if the current model is non-free — it doesn't override an already-free pick.
     */
    private fun fallBackToFreeModel() {
        val s = _uiState.value
        val current = s.model
        if (current.isBlank()) return
        val currentInfo = s.modelInfo.firstOrNull { it.id == current }
        val isNonFree = currentInfo?.tier?.lowercase() != "free"
        if (!isNonFree) return
        // Prefer a mimo/deepseek option (excluding gemini and gpt-5.6); else the default free model.
        val free = s.modelOptions.firstOrNull {
            !it.contains("gemini") && !it.contains("gpt-5.6") &&
                (it.contains("mimo") || it.contains("deepseek"))
        } ?: "mimo/mimo-v2.5"
        pushSys("→ Automatically switched to $free.")
        // No connect frame is sent here; the switch is saved to settings and the workspace profile
        // and takes effect with the next prompt or connect.
        setModel(free, reconnectSession = false)
    }

    /**
     * A missing array replaces the list with an empty one.
     */
    private fun handleSessions(arr: JSONArray?) {
        val list = mutableListOf<AgentSessionLite>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // getJSONObject throws JSONException for an element that is not an object, so
                // every element must be an object.
                val o = arr.getJSONObject(i)
                list.add(
                    AgentSessionLite(
                        id = o.optString("id"),
                        cwd = o.optString("cwd"),
                        model = o.optString("model").takeIf { it.isNotBlank() },
                        reasoning = o.optString("reasoning").takeIf { it.isNotBlank() },
                        turnCount = o.optInt("turnCount"),
                        running = o.optBoolean("running")
                    )
                )
            }
        }
        _uiState.value = _uiState.value.copy(sessions = list)
    }

    // ---- message mutation helpers ------------------------------------------------------------

    private fun appendAssistant(text: String) {
        if (text.isEmpty()) return
        val s = _uiState.value
        val msgs = s.messages.toMutableList()
        if (msgs.isNotEmpty() && msgs.last().role == "assistant") {
            val last = msgs.removeAt(msgs.size - 1)
            msgs.add(last.copy(text = last.text + text))          // token streaming
        } else {
            msgs.add(ChatMsg(id = nextId(), role = "assistant", text = text))
        }
        _uiState.value = s.copy(messages = msgs)
    }

    /**
     * Works like appendAssistant but fills the reasoning field; with no trailing assistant
     * message, a new one is started with empty text.
     */
    private fun appendReasoning(text: String) {
        if (text.isEmpty()) return
        val s = _uiState.value
        val msgs = s.messages.toMutableList()
        if (msgs.isNotEmpty() && msgs.last().role == "assistant") {
            val last = msgs.removeAt(msgs.size - 1)
            msgs.add(last.copy(reasoning = last.reasoning + text))
        } else {
            msgs.add(ChatMsg(id = nextId(), role = "assistant", text = "", reasoning = text))
        }
        _uiState.value = s.copy(messages = msgs)
    }

    /**
     * The tool is kept only when the last message is an assistant one; after a sys note or user
     * message, it is dropped, though the state is still re-emitted.
     */
    private fun appendTool(tool: ToolUi) {
        val s = _uiState.value
        val msgs = s.messages.toMutableList()
        if (msgs.isNotEmpty() && msgs.last().role == "assistant") {
            val last = msgs.removeAt(msgs.size - 1)
            msgs.add(last.copy(tools = last.tools + tool))
        }
        _uiState.value = s.copy(messages = msgs)
    }

    /**
     * Marks the most recent tool "done" and replaces its detail; without a trailing assistant
     * message or any tools, nothing changes.
     */
    private fun updateLastToolDone(detail: String) {
        val s = _uiState.value
        val msgs = s.messages.toMutableList()
        if (msgs.isNotEmpty() && msgs.last().role == "assistant") {
            val last = msgs.removeAt(msgs.size - 1)
            val tools = last.tools.toMutableList()
            if (tools.isNotEmpty()) {
                val t = tools.removeAt(tools.size - 1)
                tools.add(t.copy(status = "done", detail = detail))
            }
            msgs.add(last.copy(tools = tools))
        }
        _uiState.value = s.copy(messages = msgs)
    }

    /**
     * The detail uses the first present key among output, value and result, is converted with
     * toString, and is cut to 500 characters plus an ellipsis.
     */
    private fun detailOf(ev: JSONObject): String {
        val v: Any? = ev.opt("output") ?: ev.opt("value") ?: ev.opt("result")
        val s = v?.toString().orEmpty()
        return if (s.length > 500) s.take(500) + "…" else s
    }

    /**
     * Always appends a new message capped at 500 characters; because it becomes the last message,
     * later streamed text starts a new assistant message instead of continuing the previous one.
     */
    private fun pushSys(text: String) {
        val s = _uiState.value
        _uiState.value = s.copy(
            messages = s.messages + ChatMsg(id = nextId(), role = "sys", text = text.take(500))
        )
    }

    /**
     * Only the flag and status line change; the queue and messages stay as they are.
     */
    private fun updateRunning(running: Boolean, statusLine: String) {
        _uiState.value = _uiState.value.copy(running = running, statusLine = statusLine)
    }
}
