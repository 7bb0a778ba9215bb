package com.dralevo.aparte.app.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the visibility of the waitlist prompt. [go] opens the waitlist link and calls
 * [onWent] if it opened; [cancel] hides a shown prompt and calls [onCancel].
 */
internal class WaitlistPrompt(
    private val open: (String) -> Boolean = WebCheckout::open,
    private val onCancel: () -> Unit = {},
    private val onWent: () -> Unit = {},
) {
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    fun show() { _visible.value = true }

    fun cancel() {
        // Cancelling a hidden prompt does nothing, so `onCancel` fires only for a shown prompt.
        if (!_visible.value) return
        _visible.value = false
        onCancel()
    }

    fun go() {
        // The prompt hides whether or not the link opens. `onWent` fires only when `open` returns
        // true.
        _visible.value = false
        if (open(Beta.waitlist())) onWent()
    }
}
