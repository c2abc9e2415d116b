/*
 * Immutable value holding done and expired flags plus an email that may be null.
 */
package com.renmera.terminal.data

data class LoginStatus(val done: Boolean, val expired: Boolean, val email: String?)
