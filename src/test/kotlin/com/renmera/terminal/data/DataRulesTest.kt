/*
 * Checks the data layer's rules without any UI: how settings seed and keep server profiles, how
 * agent socket URLs are built, that reconnecting replaces the previous socket, what ApiClient
 * returns when nothing answers, and which commands count as destructive.
 */
package com.renmera.terminal.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renmera.stub.StubServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The runner supplies an application Context, so SettingsStore works on real SharedPreferences.
 */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsSeedOnceAndKeepProfiles() {
        // RenmeraApp.onCreate has already seeded the defaults.
        val store = SettingsStore(ctx)
        // Exactly one seeded profile exists, with a generated id starting with p_.
        val seeded = store.profiles().single()
        assertEquals("http://10.0.0.2:8788", seeded.serverUrl)
        assertTrue(seeded.id.startsWith("p_"))
        store.deleteProfile(seeded.id)
        // Seeding does not run again after the seeded profile is deleted, so the list stays empty.
        store.seedDefaultsIfNeeded()
        assertTrue(store.profiles().isEmpty())

        // A blank id gets a generated one. Saving under an existing id replaces that entry and
        // puts it last: a was saved first, yet after the rename the order is b, then A.
        val a = store.saveProfile(ServerProfile("", "", "http://a:1", "t", ""))
        val b = store.saveProfile(ServerProfile("b", "B", "http://b:2", "", "/w"))
        store.saveProfile(a.copy(name = "A"))
        assertEquals(listOf("b" to "B", a.id to "A"), store.profiles().map { it.id to it.name })
        assertEquals("b:2", b.copy(name = "").displayName)
        store.deleteProfile("b")
        assertEquals(listOf(a.id), store.profiles().map { it.id })

        // Unparseable JSON under the profiles key reads as an empty list instead of throwing.
        ctx.getSharedPreferences("renmera_settings", Context.MODE_PRIVATE).edit()
            .putString("server_profiles", "{not json").commit()
        assertTrue(store.profiles().isEmpty())
    }

    @Test
    fun agentUrlFromServerUrl() {
        // The URL is trimmed; http maps to ws and https to wss, wss is kept, and a bare host gets
        // ws. A trailing slash is dropped and /ws/agent appended. session is added only when
        // non-blank, form-encoded so a space becomes + and a slash %2F. An input with no host
        // gives null.
        assertEquals("ws://pc:8788/ws/agent", AgentSocket.buildAgentUrl(" http://pc:8788/ ", null))
        assertEquals("wss://pc/ws/agent?session=a+b%2Fc", AgentSocket.buildAgentUrl("https://pc", "a b/c"))
        assertEquals("wss://pc/ws/agent", AgentSocket.buildAgentUrl("wss://pc", " "))
        assertEquals("ws://pc:1/ws/agent", AgentSocket.buildAgentUrl("pc:1", ""))
        assertNull(AgentSocket.buildAgentUrl("  / ", "s"))
    }

    @Test
    fun reconnectClosesThePreviousSocket() {
        val stub = StubServer()
        val socket = AgentSocket()
        // Polls every 20 ms until value returns non-null, failing after 10 s.
        fun <T> await(what: String, value: () -> T?): T {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                value()?.let { return it }
                assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
                Thread.sleep(20)
            }
        }
        try {
            val url = stub.start()
            socket.connect(url, "", null)
            val first = await("first socket") { stub.agent.sockets.singleOrNull() }
            socket.connect(url, "", null)
            // The stub tracks open agent sockets; after the second connect, the only one left must
            // differ from the first, so the first was closed.
            await("only the second socket open") { stub.agent.sockets.singleOrNull()?.takeIf { it !== first } }
        } finally {
            socket.close()
            stub.stop()
        }
    }

    @Test
    fun apiFailuresGiveEmptyValuesWhereCallersDoNotCatch() = runBlocking {
        // The port is bound and released at once, so nothing listens there and every call fails to
        // connect.
        val port = ServerSocket(0).use { it.localPort }
        val api = ApiClient("http://127.0.0.1:$port/", "")
        // baseUrl drops the trailing slash.
        assertEquals("http://127.0.0.1:$port", api.baseUrl)
        // Each call here yields an empty or default value instead of throwing; path-taking calls
        // echo the path back.
        assertEquals(AuthStatus(false, null, null, false, null), api.getAuthStatus())
        assertTrue(api.getAccounts().isEmpty())
        assertNull(api.getLoginUrl())
        assertNull(api.startLogin())
        assertEquals(LoginStatus(false, false, null), api.loginStatus("x"))
        assertFalse(api.signOut())
        assertTrue(api.getWorkspaceProfiles().isEmpty())
        assertEquals(WorkspaceInstructions("/p", emptyList(), 0), api.getWorkspaceInstructions("/p"))
        assertEquals(ChangesFiles("/p", emptyList()), api.getChangesFiles("/p"))
        assertTrue(api.getFavorites().isEmpty() && api.getHistory().isEmpty())
        // These calls only need to return without throwing.
        api.appendHistory("ls"); api.abortTerminal("r1")
        // getTasks is the exception: it throws, with a non-blank message.
        val thrown = runCatching { api.getTasks() }.exceptionOrNull()
        assertTrue(thrown != null && !thrown.message.isNullOrBlank())
    }

    @Test
    fun destructiveCommands() {
        // Forced or recursive removal, hard resets, forced pushes, cleaning, formatting, shutdown
        // and dd all count as destructive.
        listOf("rm -rf build", "rm -f a.txt", "git reset --hard HEAD~1", "git push origin main --force",
            "git clean -fd", "rmdir /s /q out", "del /q *.log", "format d:", "shutdown /s", "dd if=x of=/dev/sda",
        ).forEach { assertTrue(it, ApiClient.isDestructive(it)) }
        // A plain push, a bare rm, and format or del appearing inside other words or options do
        // not count.
        listOf("ls -la", "git status", "git push origin main", "rm", "git add .", "git log --format=%H", "echo model",
        ).forEach { assertFalse(it, ApiClient.isDestructive(it)) }
    }
}
