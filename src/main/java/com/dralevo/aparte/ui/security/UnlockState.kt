package com.dralevo.aparte.ui.security

/** Everything the lock screen renders. */
data class UnlockState(
    val pin: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val attempts: Int = 0,
)
