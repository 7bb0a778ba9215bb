package com.dralevo.aparte.core.secrets

/** The current state of the local device locks. */
data class SecurityState(
    val pin: Boolean = false,
    val touchId: Boolean = false,
    val touchIdAvailable: Boolean = false,
)
