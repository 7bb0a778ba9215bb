/*
 * In-memory NoteLocks holding one note PIN and publishing its flags through a NoteLockState flow.
 * Creating, changing or unlocking with the PIN, or with Touch ID while approveTouch is true, marks
 * notes unlocked; lockAll and remove clear that flag. seal and open work only while unlocked. A
 * new PIN equal to appPin is refused with SAME_AS_APP.
 */
package com.dralevo.aparte.core.secrets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemoryNoteLocks(
    private var pin: String? = "girafa-azul-tempestade",
    available: Boolean = true,
    touchId: Boolean = false,
    private val appPin: String? = null,
) : NoteLocks {
    /**
     * configured starts true whenever a PIN is given. legacy starts true only when that PIN equals
     * appPin, for example both "1234".
     */
    private val _state = MutableStateFlow(
        NoteLockState(
            available = available,
            configured = pin != null,
            legacy = pin != null && pin == appPin,
            touchId = touchId,
        ),
    )
    override val state: StateFlow<NoteLockState> = _state.asStateFlow()

    var approveTouch = true

    override suspend fun create(pin: String): NotePinResult {
        // A second PIN can't be created over an existing one, so remove must come first; an
        // unavailable lock also fails.
        if (!_state.value.available || this.pin != null) return NotePinResult.FAILED
        if (pin == appPin) return NotePinResult.SAME_AS_APP
        this.pin = pin
        _state.update { it.copy(configured = true, unlocked = true) }
        return NotePinResult.DONE
    }

    /**
     * envelope is ignored; only the PIN decides.
     */
    override suspend fun unlock(pin: String, envelope: String?): Boolean {
        val ok = _state.value.available && this.pin != null && pin == this.pin
        if (ok) _state.update { it.copy(unlocked = true) }
        return ok
    }

    override suspend fun change(current: String, pin: String): NotePinResult {
        if (this.pin == null || current != this.pin) return NotePinResult.WRONG_PIN
        if (pin == appPin) return NotePinResult.SAME_AS_APP
        this.pin = pin
        // A changed PIN always differs from appPin here, so legacy is cleared.
        _state.update { it.copy(legacy = false, unlocked = true) }
        return NotePinResult.DONE
    }

    override suspend fun remove(current: String): NotePinResult {
        if (pin == null || current != pin) return NotePinResult.WRONG_PIN
        pin = null
        _state.update { it.copy(configured = false, legacy = false, unlocked = false) }
        return NotePinResult.DONE
    }

    override suspend fun unlockWithTouchId(): Boolean {
        // Needs touchId, a configured PIN and approveTouch, but doesn't check available.
        val ok = _state.value.touchId && _state.value.configured && approveTouch
        if (ok) _state.update { it.copy(unlocked = true) }
        return ok
    }

    override fun lockAll() {
        _state.update { it.copy(unlocked = false) }
    }

    /**
     * For example, "abc" seals to MARKER followed by "cba"; open strips MARKER and reverses it
     * back, returning null for text lacking MARKER or while locked.
     */
    override suspend fun seal(text: String): String? =
        if (_state.value.unlocked) MARKER + text.reversed() else null

    override suspend fun open(envelope: String): String? =
        if (_state.value.unlocked && envelope.startsWith(MARKER)) {
            envelope.removePrefix(MARKER).reversed()
        } else {
            null
        }

    companion object {
        const val MARKER = "aparte-locked-v1\n"
    }
}
