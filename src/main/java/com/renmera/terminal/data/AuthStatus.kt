/*
 * Immutable login-state snapshot, where email, source and message may each be null.
 */
package com.renmera.terminal.data

data class AuthStatus(
    val loggedIn: Boolean,
    val email: String?,
    val source: String?,
    val expired: Boolean,
    val message: String?,
)
