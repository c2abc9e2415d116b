/*
 * Immutable value pairing an attempt id with a login URL; equality compares both fields.
 */
package com.renmera.terminal.data

data class LoginAttempt(val attemptId: String, val loginUrl: String)
