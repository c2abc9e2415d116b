/*
 * Five named chat states; declaration order fixes each ordinal, Idle first and Error last.
 */
package com.renmera.terminal.ui.screens

enum class ChatStatus { Idle, Connecting, Connected, Reconnecting, Error }
