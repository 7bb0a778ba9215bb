package com.dralevo.aparte.ui.security

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * App unlock logic, kept in pure Kotlin. It drives the PIN + Touch ID state
 * machine and reaches the rest of the app only through injected `unlock` /
 * `touchId` closures; each returns true once the app is unlocked.
 *
 * PIN brute-force: 5 wrong entries run free, each later one waits longer —
 * 5 s, then 10, 15 … The wait is injectable and defaults to `delay`.
 */
class UnlockPresenter(
    private val scope: CoroutineScope,
    private val unlock: suspend (String) -> Boolean,
    val touchId: (suspend () -> Boolean)? = null,
    private val wait: suspend (Long) -> Unit = { ms -> delay(ms) },
) {
    private val _state = MutableStateFlow(UnlockState())
    val state: StateFlow<UnlockState> = _state.asStateFlow()

    private var started = false

    /** Live input. */
    fun setPin(text: String) = _state.update { it.copy(pin = text.take(200), error = null) }

    fun submit() {
        // PIN and attempt count come from this snapshot; text typed while the call or pause runs
        // is cleared afterwards, not sent.
        val current = _state.value
        if (current.busy || current.pin.isEmpty()) return
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            // A throwing unlock counts as a wrong PIN.
            val opened = runCatching { unlock(current.pin) }.getOrDefault(false)
            if (opened) {
                // Success: clear the entered PIN.
                _state.update { it.copy(pin = "", busy = false) }
                return@launch
            }
            val attempts = current.attempts + 1
            // The fifth failure (attempts = 5) already waits 5,000 ms, the sixth 10,000 ms. busy
            // stays true meanwhile, so submit and useTouchId are ignored until the pause ends.
            if (attempts >= FREE_ATTEMPTS) wait(PAUSE_MS * (attempts - FREE_ATTEMPTS + 1))
            _state.update {
                it.copy(pin = "", busy = false, error = SecurityStrings.WRONG_PIN, attempts = attempts)
            }
        }
    }

    /** On-appear: try the fingerprint once. */
    fun start() {
        // Guards only the on-appear prompt; the button can still call useTouchId again.
        if (started) return
        started = true
        useTouchId()
    }

    /** The shell's "use Touch ID" button. */
    fun useTouchId() {
        val ask = touchId ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            // A throwing prompt counts as a failure; Touch ID failures never change attempts.
            val opened = runCatching { ask() }.getOrDefault(false)
            _state.update {
                it.copy(busy = false, error = if (opened) null else SecurityStrings.TOUCH_ID_FAILED)
            }
        }
    }

    companion object {
        /** Free attempts before the first pause. */
        const val FREE_ATTEMPTS = 5

        /** Pause length, growing ×1, ×2, ×3 … per extra failure. */
        const val PAUSE_MS = 5_000L
    }
}
