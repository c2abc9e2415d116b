/*
 * Holds one immutable snapshot of the chat screen's state: server and login status, accounts,
 * model and reasoning choices, the current session's messages, queue and run flag, saved sessions,
 * workspace details, and any pending approval. Its defaults describe an idle, logged-out screen
 * with empty lists and no error.
 */
package com.renmera.terminal.ui.screens

import com.renmera.terminal.data.Account
import com.renmera.terminal.data.WorkspaceProfile

/**
 * As a data class it compares by value, and copy() changes single fields while keeping the rest.
 * By default the model is an empty string even though four model ids are preset, while reasoning
 * starts as "medium", one of the four reasoning options.
 */
data class ChatUiState(
    val status: ChatStatus = ChatStatus.Idle,
    val serverUrl: String = "",
    val loggedIn: Boolean = false,
    val authEmail: String? = null,
    val authSource: String? = null,
    val authExpired: Boolean = false,
    val authMessage: String? = null,
    val accounts: List<Account> = emptyList(),
    val loginUrl: String? = null,
    val loginRunning: Boolean = false,
    val loginStatus: String? = null,
    val model: String = "",
    val modelOptions: List<String> = listOf(
        "deepseek/deepseek-v4-pro",
        "google/gemini-3.1-pro-preview",
        "mimo/mimo-v2.5",
        "openai/gpt-5.6-luna"
    ),
    val modelInfo: List<ModelInfo> = emptyList(),
    val reasoning: String = "medium",
    val reasoningOptions: List<String> = listOf("minimal", "low", "medium", "high"),
    val sessionId: String? = null,
    val running: Boolean = false,
    val messages: List<ChatMsg> = emptyList(),
    val queue: List<QueueItem> = emptyList(),
    val queuePaused: Boolean = false,
    val sessions: List<AgentSessionLite> = emptyList(),
    val workingDir: String = "",
    val statusLine: String? = null,
    val error: String? = null,
    val workspaceInstructionFiles: List<String> = emptyList(),
    val workspaceInstructionBytes: Int = 0,
    val workspaceProfile: WorkspaceProfile? = null,
    val jumpToLatest: Boolean = false,
    val pendingApproval: ApprovalItem? = null
)
