/*
 * Drives the app end to end through its Compose UI against the stub server, one test per user job:
 * connecting, prompting and queueing, sessions, models, approvals, login, files, tasks, git
 * changes and the terminal. AppRule starts the stub and MainActivity before each test. Every wait
 * goes through app.until, which pumps the main looper until either the semantics tree or the view
 * model's state matches. Checks mix on-screen text with ChatViewModel state read straight from
 * uiState.
 */
package com.renmera.terminal

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renmera.terminal.data.ApiClient
import com.renmera.terminal.ui.screens.ChatStatus
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test a job, each from MainActivity against the stub server started in-process. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppJobsTest {
    /**
     * The rule is not annotated itself but placed in the chain below, which fixes its order
     * against the compose rule.
     */
    private val app = AppRule()
    /**
     * The compose rule is the outer one, so it is set up before AppRule launches MainActivity and
     * torn down only after the activity is closed and the stub stopped.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app.compose).around(app)
    private val ui get() = app.compose
    /**
     * Read afresh on every access, so a condition polled inside until sees the latest state rather
     * than a snapshot.
     */
    private val state get() = app.vm.uiState.value

    /**
     * Requiring a click action as well as the text skips plain labels with the same wording.
     */
    private fun clickable(text: String, substring: Boolean = false): SemanticsMatcher =
        hasText(text, substring = substring) and hasClickAction()
    private fun click(text: String, substring: Boolean = false) {
        val node = ui.onNode(clickable(text, substring))
        // performScrollTo fails with AssertionError when the node has no scrollable ancestor; that
        // failure is swallowed so the click still happens.
        try { node.performScrollTo() } catch (_: AssertionError) { /* not inside a scrolling container */ }
        node.performClick()
    }
    private fun tap(description: String) = ui.onNodeWithContentDescription(description).performClick()
    /**
     * Finds an editable node whose text contains the given words, so a partial label or hint is
     * enough to locate a field.
     */
    private fun field(text: String) = ui.onNode(hasSetTextAction() and hasText(text, substring = true))
    /**
     * Returns false rather than failing when nothing matches, so it can be polled inside until.
     */
    private fun shown(text: String) = ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Files lists its default path on entry; its answer, if it came after the next tap, would put that path back. */
    private fun openFiles() {
        click("Files")
        // The first listing is over once no indeterminate progress indicator is left on screen.
        app.until("first listing") { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }
    /**
     * Requires a session id as well as the Connected status, because several tests read sessionId
     * right after this returns.
     */
    private fun connected() = app.until("connected") { state.status == ChatStatus.Connected && state.sessionId != null }
    private fun send(prompt: String) {
        // Types into the prompt field found by its hint text, then taps the send icon found by its
        // content description.
        field("Tulis perintah").performTextInput(prompt)
        tap("Kirim")
    }
    private fun assistantTexts() = state.messages.filter { it.role == "assistant" }.map { it.text }
    /**
     * Each call makes a fresh directory under the system temp dir, so no two tests share files.
     */
    private fun tempDir(): File = Files.createTempDirectory("renmera").toFile()

    @Test
    fun startShowsFiveTabsAndConnects() {
        // Every Screen entry must show a clickable tab with its label.
        Screen.entries.forEach { ui.onNode(clickable(it.label)).assertIsDisplayed() }
        connected()
        ui.onNodeWithText("terhubung", substring = true).assertIsDisplayed()
    }

    @Test
    fun connectThroughTheSheetAndASavedProfile() {
        connected()
        tap("Koneksi")
        // Connecting with a changed working dir saves a second profile beside the seeded one,
        // hence the count of 2.
        field("Working dir").performTextReplacement("/tmp")
        click("Hubungkan")
        app.until("reconnected with the new dir") { state.status == ChatStatus.Connected && state.workingDir == "/tmp" }
        assertEquals(2, app.app.settings.profiles().size)

        tap("Koneksi")
        // The active profile's row reads url · dir · AKTIF.
        ui.onNodeWithText("${app.url} · /tmp · AKTIF").assertExists()
        // The saved row is found by its host part. Reconnecting from it leaves the count at 2,
        // which shows that a known server is not stored again.
        click(app.url.removePrefix("http://"))
        app.until("connected from the saved profile") { state.status == ChatStatus.Connected }
        assertEquals("a saved server is not saved twice", 2, app.app.settings.profiles().size)
    }

    @Test
    fun promptGetsItsEchoAndStopEndsATurn() {
        connected()
        send("halo dunia")
        // Waits for the turn to end with the last assistant message equal to the prompt, since the
        // stub echoes it.
        app.until("echo") { !state.running && assistantTexts().lastOrNull() == "halo dunia" }
        assertTrue(state.statusLine!!.startsWith("selesai"))

        send("sebuah prompt yang cukup panjang untuk dihentikan")
        // Stop is tapped straight after sending, so the reply stays well under the prompt's length
        // of about fifty characters; 20 is the bound checked.
        tap("Stop")
        app.until("stopped") { state.statusLine == "dihentikan." }
        assertTrue(assistantTexts().last().length < 20)
    }

    @Test
    fun promptsSentWhileRunningQueueAndRunInOrder() {
        connected()
        // The first prompt starts a turn; the next two arrive while it is still running, so they
        // wait in the queue, which the screen labels with its size.
        send("satu")
        send("dua")
        send("tiga")
        assertEquals(listOf("dua", "tiga"), state.queue.map { it.prompt })
        ui.onNodeWithText("Antrean (2)").assertExists()
        // Three assistant replies in send order show that each queued prompt got its own turn, in
        // order.
        app.until("queue drained") { state.queue.isEmpty() && !state.running && assistantTexts().size == 3 }
        assertEquals(listOf("satu", "dua", "tiga"), assistantTexts())
    }

    @Test
    fun newOpenAndDeleteSessions() {
        connected()
        val first = state.sessionId!!
        tap("Percakapan")
        click("Baru")
        // A new session becomes current and the list grows to two.
        app.until("new session") { state.sessionId != first && state.sessions.size == 2 }
        val second = state.sessionId!!
        // The first session is found by its id as a substring of its row text.
        click(first, substring = true)
        app.until("opened") { state.sessionId == first }
        // The delete icon's description carries the session id; the second session, no longer
        // current, is removed and a notice is added to the chat.
        tap("Hapus $second")
        app.until("deleted") { state.sessions.map { it.id } == listOf(first) }
        assertTrue(state.messages.any { it.text.startsWith("percakapan dihapus") })
    }

    @Test
    fun pickModelAndReasoningAndFallBackFromAnUnknownModel() {
        connected()
        click("Model:", substring = true)
        click("MiMo v2.5 (free · unlimited)")
        click("Reasoning:", substring = true)
        click("high")
        app.until("picked") { state.model == "mimo/mimo-v2.5" && state.reasoning == "high" }
        // The pick is also persisted in settings as the preferred model.
        assertEquals("mimo/mimo-v2.5", app.app.settings.preferredModel)

        // Sets a model straight on the view model, bypassing the picker. Sending with it makes the
        // app switch to another model and say so in a message.
        app.vm.setModel("google/gemini-3.1-pro-preview")
        send("tes")
        app.until("fallback") { state.model == "deepseek/deepseek-v4-pro" }
        assertTrue(state.messages.any { it.text.contains("Automatically switched to deepseek/deepseek-v4-pro") })
    }

    @Test
    fun approveAShellCallAndAnswerAnAskUser() {
        connected()
        // Sending this prompt brings up an approval card for the shell tool; once it is allowed,
        // the tool row turns done with the command's output in its detail.
        send("$ echo approved-run")
        app.until("approval card") { shown("Izinkan alat shell?") }
        click("Izinkan")
        app.until("tool output") { state.messages.flatMap { it.tools }.any { it.status == "done" && it.detail.contains("approved-run") } }

        send("Lanjut deploy?")
        // A question prompt gets an answer card with options. The chosen option goes back as a
        // user message marked with a bullet, and no approval is left pending afterwards.
        app.until("question") { shown("○ Ya") }
        click("○ Ya")
        click("Kirim jawaban")
        app.until("answer sent") { state.messages.any { it.role == "user" && it.text.contains("• Ya") } && !state.running }
        assertEquals(null, state.pendingApproval)
    }

    @Test
    fun logInThroughTheStubSwitchAccountAndSignOut() {
        connected()
        tap("Akun")
        // The account screen first shows the account the stub reports as signed in.
        app.until("signed in") { shown("Masuk sebagai dev@example.com") }
        click("Login")
        app.until("login started") { state.loginStatus == "Selesaikan login di browser…" }
        // Fetching the login URL outside the app plays the browser's part and completes the login;
        // the longer wait leaves time for the app to notice.
        OkHttpClient().newCall(Request.Builder().url(state.loginUrl!!).build()).execute().close()
        app.until("login done", 30_000) { state.loginStatus == "Login berhasil sebagai phone@example.com" }
        // The new login becomes the active account and adds a third entry to the list.
        app.until("new account active") { state.authEmail == "phone@example.com" && state.accounts.size == 3 }

        // Tapping an existing account switches to it.
        click("dev@example.com")
        app.until("switched") { state.authEmail == "dev@example.com" }
        click("Sign out")
        app.until("signed out") { !state.loggedIn && shown("Belum login") }
    }

    @Test
    fun setTheProjectFromFilesAndSeeItInChat() {
        val dir = tempDir()
        // The file holds 23 characters, the count the project sheet shows at the end.
        File(dir, "AGENTS.md").writeText("Pakai bahasa Indonesia.")
        connected()
        openFiles()
        // The Files screen has a single editable field, the path box.
        ui.onNode(hasSetTextAction()).performTextReplacement(dir.path)
        tap("Buka path")
        // Using the folder as the project sets the chat's working dir and lists its instruction
        // files.
        tap("Pakai sebagai project untuk chat")
        click("Chat")
        app.until("project applied") { state.workingDir == dir.path && state.workspaceInstructionFiles == listOf("AGENTS.md") }
        tap("Project")
        ui.onNodeWithText("Instruksi: AGENTS.md (23 karakter)").assertExists()
    }

    @Test
    fun browseAFolderGoUpAndViewAFile() {
        val dir = tempDir()
        File(dir, "b").mkdir()
        File(dir, "b/inside.txt").writeText("")
        File(dir, "note.txt").writeText("isi catatan")
        openFiles()
        ui.onNode(hasSetTextAction()).performTextReplacement(dir.path)
        tap("Buka path")
        app.until("listing") { shown("note.txt") }
        // The Drives: heading only appears at the root, so it must be absent inside a folder.
        ui.onNodeWithText("Drives:").assertDoesNotExist()
        click("b")
        app.until("in b") { shown("inside.txt") }
        // The up button's description names the parent path it leads to.
        tap("Naik ke ${dir.path}")
        app.until("back up") { shown("note.txt") }
        click("note.txt")
        app.until("file shown") { shown("isi catatan") }
        tap("Kembali")
        tap("Root")
        // At the root, the listing shows drives as well as top-level folders; opening D: leaves
        // exactly one field holding D:.
        app.until("at the root") { shown("Drives:") && shown("etc") }
        click("D:")
        app.until("drive opened") { ui.onAllNodes(hasSetTextAction() and hasText("D:")).fetchSemanticsNodes().size == 1 }
    }

    /**
     * Reads tasks straight from the stub through ApiClient with an empty token, so these checks do
     * not depend on the screen refreshing.
     */
    private fun tasks() = runBlocking { ApiClient(app.url, "").getTasks() }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // wider screens spin a dialog's text field for ever under Robolectric
    fun startListAndKillATask() {
        click("Tasks")
        tap("New Task")
        field("Command").performTextInput("sleep 30")
        click("Start")
        // The task exists on the server before the list is refreshed; RUNNING then comes from the
        // refreshed listing.
        app.until("task started") { tasks().isNotEmpty() }
        tap("Refresh")
        app.until("task listed", 2_500) { shown("RUNNING") }
        ui.onNodeWithText("sleep 30").assertExists()
        tap("Expand")
        click("Kill Task")
        // Killing ends the task on the server, and the refreshed list then shows it as ERROR.
        app.until("task killed") { tasks().single().status != "running" }
        tap("Refresh")
        app.until("task ended") { shown("ERROR") }
    }

    @Test
    fun aGitRepoShowsItsChangeAndPatch() {
        val repo = tempDir()
        // Each git call must exit 0. The -c options give commits an author for that call only, and
        // stderr is merged into stdout.
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args)
            .directory(repo).redirectErrorStream(true).start().waitFor())
        File(repo, "a.txt").writeText("one\ntwo\nthree\n")
        git("init", "-q"); git("add", "."); git("commit", "-qm", "init")
        // Against the commit, a.txt has one line replaced and one added, which is the +2/-1
        // checked below; new.txt stays untracked.
        File(repo, "a.txt").writeText("uno\ntwo\nthree\nfour\n")
        File(repo, "new.txt").writeText("baru\n")
        // The Changes screen takes its directory from settings, so it is pointed at the repo
        // before the first visit.
        app.app.settings.workingDir = repo.path
        click("Changes")
        app.until("changes listed") { shown("new.txt") }
        ui.onNodeWithText("+2/-1").assertExists()
        // Untracked keeps new.txt and hides a.txt.
        click("Untracked")
        app.until("filtered") { !shown("a.txt") }
        click("All")
        click("a.txt")
        app.until("patch shown") { shown("+uno") }
        // The patch dialog labels the file modified.
        ui.onNode(hasText("modified") and hasAnyAncestor(isDialog())).assertExists()
        click("Close")

        // A server that sends git's status letters filters alike.
        MockWebServer().use { letters ->
            letters.enqueue(MockResponse.Builder().body("""{"cwd":"/r","items":[{"file":"m.txt","status":"M"},{"file":"u.txt","status":"??"}]}""").build())
            // The mock answers one changes request with the letters M and ??. Pointing the server
            // URL at it and then leaving and re-entering Changes makes the screen fetch from it.
            letters.start()
            app.app.settings.serverUrl = letters.url("/").toString()
            click("Chat")
            click("Changes")
            app.until("letters listed") { shown("u.txt") }
            click("Modified")
            // Modified keeps the M entry and drops the ?? one, just as the word statuses filter.
            app.until("filtered by letter") { shown("m.txt") && !shown("u.txt") }
        }
    }

    @Test
    fun runACommandConfirmADestructiveOneAndSeeHistory() {
        // A real folder for rm -rf to delete, so the destructive run has an effect that can be
        // checked.
        val gone = File(tempDir(), "gone").apply { mkdir() }
        click("Terminal")
        // The favourites load first; disk is one of the stub's favourites.
        app.until("favorites") { shown("disk") }
        field("git pull").performTextInput("echo terminal-ok")
        click("Run")
        // The output ends with an exit line carrying the command's code, here 0.
        app.until("output") { shown("[exit 0]") && shown("terminal-ok\n") }

        field("git pull").performTextReplacement("rm -rf ${gone.path}")
        click("Run")
        // rm -rf counts as destructive, so Run opens a confirmation instead of running; the Run
        // button inside the dialog goes ahead.
        ui.onNodeWithText("Confirm dangerous command").assertExists()
        ui.onNode(clickable("Run") and hasAnyAncestor(isDialog())).performClick()
        // The run is over once the folder is gone and the Stop run button has disappeared.
        app.until("deleted") { !gone.exists() && !shown("Stop run") }
        app.until("history") { shown("History") && ui.onAllNodes(hasText("echo terminal-ok") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The command appears twice: still in the field, and as a history entry.
        assertEquals("field and history entry", 2, ui.onAllNodes(hasText("rm -rf ${gone.path}")).fetchSemanticsNodes().size)
    }
}
