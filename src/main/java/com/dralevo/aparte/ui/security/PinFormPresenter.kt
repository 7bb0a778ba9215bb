package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.secrets.SecurityResult
import com.dralevo.aparte.core.secrets.SecurityState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * PIN and Touch ID management for the sheet: create, change, remove, enable Touch ID, disable
 * Touch ID.
 */
class PinFormPresenter(
    private val control: SecurityControl,
    private val scope: CoroutineScope,
    // Notified with the mode once an operation has succeeded.
    private val onChanged: (PinMode) -> Unit = {},
) {
    private val _state = MutableStateFlow(PinFormState())
    val state: StateFlow<PinFormState> = _state.asStateFlow()

    /** Live security state, mirrored for the view. */
    val security: StateFlow<SecurityState>
        get() = control.state

    /** Open a fresh form for [mode], wiping any PIN material from a prior attempt. */
    fun start(mode: PinMode) {
        _state.update { PinFormState(mode = mode) }
    }

    /** Discard the form, keeping only the last completed operation. */
    fun cancel() {
        _state.update { PinFormState(done = it.done) }
    }

    fun setCurrent(text: String) {
        // Input is capped at 200 characters, and any edit clears the last error.
        _state.update { it.copy(current = text.take(200), error = null) }
    }

    fun setPin(text: String) {
        _state.update { it.copy(pin = text.take(200), error = null) }
    }

    fun setConfirm(text: String) {
        _state.update { it.copy(confirm = text.take(200), error = null) }
    }

    /**
     * Submit the form. A create first asks for confirmation; otherwise the op runs once the form
     * is ready.
     */
    fun submit() {
        val form = _state.value
        if (!form.ready) return
        if (form.mode == PinMode.CREATE && !form.confirming) {
            _state.update { it.copy(confirming = true) }
            return
        }
        run()
    }

    /** Confirm a pending create and run it. */
    fun confirm() {
        // Does nothing unless a create is waiting for confirmation, so a stray call can't start an
        // operation.
        if (!_state.value.confirming) return
        _state.update { it.copy(confirming = false) }
        run()
    }

    fun dismissConfirm() {
        _state.update { it.copy(confirming = false) }
    }

    private fun run() {
        // The coroutine works on this snapshot, so edits typed while it runs don't change what
        // gets submitted.
        val form = _state.value
        // Without a mode there is no operation to run, so nothing changes.
        val mode = form.mode ?: return
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            val result = runCatching {
                when (mode) {
                    PinMode.CREATE -> control.createPin(form.pin)
                    PinMode.CHANGE -> control.changePin(form.current, form.pin)
                    PinMode.REMOVE -> control.removePin(form.current)
                    PinMode.TOUCH_ID -> control.enableTouchId(form.current)
                }
            }.getOrElse { SecurityResult.Failed(it.message ?: SecurityStrings.FAILED) }
            when (result) {
                SecurityResult.Done -> {
                    // Success replaces the whole form, dropping every PIN field and keeping only
                    // the finished mode.
                    _state.value = PinFormState(done = mode)
                    onChanged(mode)
                }
                SecurityResult.WrongPin -> _state.update {
                    // A wrong PIN clears only the current-PIN field; the new PIN and its
                    // confirmation stay filled in.
                    it.copy(current = "", busy = false, error = SecurityStrings.WRONG_PIN)
                }
                is SecurityResult.Failed -> _state.update {
                    it.copy(busy = false, error = result.message)
                }
            }
        }
    }

    /** Disable Touch ID right away; re-enabling needs the PIN. */
    fun disableTouchId() {
        scope.launch {
            control.disableTouchId()
        }
    }
}
