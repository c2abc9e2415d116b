/*
 * Immutable account record; email and source may be null, and active defaults to false.
 */
package com.renmera.terminal.data

data class Account(val id: String, val email: String?, val source: String?, val loggedIn: Boolean, val active: Boolean = false)
