package com.dralevo.aparte.core.secrets

import kotlinx.coroutines.flow.StateFlow

// Manages the PIN and publishes the security state.
interface SecurityControl {
    // The current security state.
    val state: StateFlow<SecurityState>

    suspend fun createPin(pin: String): SecurityResult
    /**
     * Both the current and the new PIN are passed in one call.
     */
    suspend fun changePin(current: String, new: String): SecurityResult

    // Removing requires the current PIN.
    suspend fun removePin(current: String): SecurityResult
    suspend fun verify(pin: String): Boolean

    // Touch ID is unavailable unless an implementation overrides this.
    suspend fun enableTouchId(pin: String): SecurityResult = SecurityResult.Failed("Touch ID is not available")

    /**
     * Disabling succeeds by default, even when Touch ID was never enabled.
     */
    suspend fun disableTouchId(): SecurityResult = SecurityResult.Done
}
