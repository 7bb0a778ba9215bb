/*
 * Note-lock flags; every one defaults to false, meaning unavailable and locked.
 */
package com.dralevo.aparte.core.secrets

data class NoteLockState(
    val available: Boolean = false,
    val configured: Boolean = false,
    val legacy: Boolean = false,
    val unlocked: Boolean = false,
    val touchId: Boolean = false,
)
