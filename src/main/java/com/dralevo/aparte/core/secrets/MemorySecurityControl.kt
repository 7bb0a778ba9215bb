/*
 * In-memory SecurityControl that keeps the app PIN in a publicly readable property and its flags
 * in a SecurityState flow starting from initial.
 */
package com.dralevo.aparte.core.secrets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MemorySecurityControl(initial: SecurityState = SecurityState()) : SecurityControl {
    private val _state = MutableStateFlow(initial)
    override val state = _state.asStateFlow()
    var pin: String? = null
        private set

    /**
     * Overwrites any existing PIN without checking it.
     */
    override suspend fun createPin(pin: String): SecurityResult {
        this.pin = pin
        _state.value = _state.value.copy(pin = true)
        return SecurityResult.Done
    }

    override suspend fun changePin(current: String, pin: String): SecurityResult {
        // While no PIN is set, no current value matches null, so this returns WrongPin.
        if (current != this.pin) return SecurityResult.WrongPin
        this.pin = pin
        return SecurityResult.Done
    }

    override suspend fun removePin(current: String): SecurityResult {
        if (current != pin) return SecurityResult.WrongPin
        pin = null
        // Removing the PIN also turns Touch ID off.
        _state.value = _state.value.copy(pin = false, touchId = false)
        return SecurityResult.Done
    }

    override suspend fun verify(pin: String) = pin == this.pin

    override suspend fun enableTouchId(pin: String): SecurityResult {
        // Also returns WrongPin when Touch ID isn't available, even with the right PIN.
        if (pin != this.pin || !_state.value.touchIdAvailable) return SecurityResult.WrongPin
        _state.value = _state.value.copy(touchId = true)
        return SecurityResult.Done
    }

    /**
     * Always succeeds, whatever the PIN state.
     */
    override suspend fun disableTouchId(): SecurityResult {
        _state.value = _state.value.copy(touchId = false)
        return SecurityResult.Done
    }
}
