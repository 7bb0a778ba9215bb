/*
 * Holds the PIN form's input as an immutable value. Every check is recomputed from the fields on
 * each read, and ready combines the checks that the current mode requires.
 */
package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.secrets.PinStrength

data class PinFormState(
    val mode: PinMode? = null,
    val current: String = "",
    val pin: String = "",
    val confirm: String = "",
    val confirming: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val done: PinMode? = null,
) {
    val strength: PinStrength get() = PinStrength.of(pin)
    val needsCurrent: Boolean get() = mode == PinMode.CHANGE || mode == PinMode.REMOVE || mode == PinMode.TOUCH_ID
    val needsNew: Boolean get() = mode == PinMode.CREATE || mode == PinMode.CHANGE
    val lengthOk: Boolean get() = pin.length in 8..200
    val matches: Boolean get() = pin == confirm
    /**
     * With a null mode, neither the current PIN nor a new one is required, so ready reduces to
     * !busy.
     */
    val ready: Boolean get() = !busy &&
        (!needsCurrent || current.isNotEmpty()) &&
        (!needsNew || (lengthOk && matches))
}
