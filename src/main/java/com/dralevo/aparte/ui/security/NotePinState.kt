/*
 * Immutable state of the notes PIN form; the computed flags read mode and the typed fields to
 * decide which inputs apply and when submitting is allowed.
 */
package com.dralevo.aparte.ui.security

data class NotePinState(
    val mode: NotePinMode? = null,
    val current: String = "",
    val pin: String = "",
    val confirm: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val done: NotePinMode? = null,
    val legacy: Boolean = false,
) {
    val needsCurrent: Boolean
        get() = mode == NotePinMode.CHANGE || mode == NotePinMode.REMOVE

    val needsNew: Boolean
        get() = mode == NotePinMode.CREATE || mode == NotePinMode.CHANGE

    /**
     * Inclusive bounds: 8 and 200 characters pass, 7 fails.
     */
    val lengthOk: Boolean
        get() = pin.length in 8..200

    val matches: Boolean
        get() = pin == confirm

    /**
     * With a null mode, only busy can block ready.
     */
    val ready: Boolean
        get() = !busy &&
            (!needsCurrent || current.isNotEmpty()) &&
            (!needsNew || (lengthOk && matches))
}
