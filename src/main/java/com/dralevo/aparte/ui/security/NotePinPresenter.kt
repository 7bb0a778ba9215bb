package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.core.secrets.NoteLocks
import com.dralevo.aparte.core.secrets.NotePinResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives a note-PIN modal ([NotePinMode]). It holds the in-progress fields; on
 * [submit] it delegates to [NoteLocks]' create/change/remove.
 */
class NotePinPresenter(
    private val locks: NoteLocks,
    private val scope: CoroutineScope,
    /**
     * True if any note is currently hidden behind a PIN. Checked at submit so
     * [NotePinMode.REMOVE] can be blocked.
     */
    private val lockedNotes: suspend () -> Boolean = { false },
    private val onCancel: () -> Unit = {},
    private val analytics: Analytics = NoOpAnalytics,
    private val onDone: (NotePinMode) -> Unit = {},
) {
    private val _state = MutableStateFlow(NotePinState())
    val state: StateFlow<NotePinState> = _state.asStateFlow()

    /** Passes straight through to [NoteLocks]. */
    val lock: StateFlow<NoteLockState> get() = locks.state

    /** Open the modal for [mode], clearing any state from a prior session. */
    fun start(mode: NotePinMode) {
        _state.update {
            // legacy is read once when the modal opens and is not refreshed afterwards.
            NotePinState(
                mode = mode,
                legacy = locks.state.value.legacy,
            )
        }
    }

    /** Dismiss the modal without changing anything; only the last completed mode is kept. */
    fun cancel() {
        _state.update { NotePinState(done = it.done) }
        onCancel()
    }

    // ---- Field editing ----

    fun setCurrent(text: String) = _state.update { it.copy(current = text.take(200), error = null) }

    // Input is capped at 200 characters, so a 250-character paste keeps the first 200, and any
    // edit clears the error.
    fun setPin(text: String) = _state.update { it.copy(pin = text.take(200), error = null) }

    fun setConfirm(text: String) = _state.update { it.copy(confirm = text.take(200), error = null) }

    /**
     * Apply the change. Ignored without a mode or while not [ready][NotePinState.ready];
     * a settled result populates [NotePinState.done] (on success) or [NotePinState.error].
     */
    fun submit() {
        // The form is read once here; edits made while the coroutine runs do not change what is
        // submitted.
        val form = _state.value
        val mode = form.mode ?: return
        if (!form.ready) return
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            // Safety: deleting the PIN must not strand hidden notes, so block REMOVE
            // while any note is still locked. A failed check counts as locked.
            if (mode == NotePinMode.REMOVE) {
                // Any exception from the check is treated as "still locked", so REMOVE is refused
                // rather than risked.
                val anyLocked = runCatching { lockedNotes() }.getOrDefault(true)
                if (anyLocked) {
                    report(ErrorKind.LOCKED)
                    _state.update { it.copy(busy = false, error = NotePinStrings.REMOVE_BLOCKED) }
                    return@launch
                }
            }
            // Any exception from the lock store maps to FAILED, so every path below clears busy or
            // replaces the state.
            val result = runCatching {
                when (mode) {
                    NotePinMode.CREATE -> locks.create(form.pin)
                    NotePinMode.CHANGE -> locks.change(form.current, form.pin)
                    NotePinMode.REMOVE -> locks.remove(form.current)
                }
            }.getOrDefault(NotePinResult.FAILED)

            when (result) {
                NotePinResult.DONE -> {
                    // The whole state is replaced, so no entered PIN text survives a success and
                    // only done carries the mode.
                    _state.value = NotePinState(done = mode)
                    onDone(mode)
                }
                NotePinResult.WRONG_PIN -> {
                    report(ErrorKind.WRONG_PASSWORD)
                    // Only the current PIN is cleared; the new PIN and confirmation stay so just
                    // the old one is retyped.
                    _state.update { it.copy(busy = false, current = "", error = SecurityStrings.WRONG_PIN) }
                }
                NotePinResult.SAME_AS_APP -> {
                    report(ErrorKind.INVALID_INPUT)
                    _state.update {
                        // The current PIN was accepted, so it is kept; only the rejected new PIN
                        // and its confirmation are cleared.
                        it.copy(busy = false, pin = "", confirm = "", error = NotePinStrings.SAME_AS_APP)
                    }
                }
                NotePinResult.FAILED -> {
                    report(ErrorKind.UNEXPECTED)
                    _state.update { it.copy(busy = false, error = NotePinStrings.FAILED) }
                }
            }
        }
    }

    // ---- Analytics ----

    private fun report(kind: ErrorKind) {
        // Only the area and kind are sent, never any field text.
        analytics.track(AnalyticsEvent.AppError(ErrorArea.NOTE_PIN, kind))
    }
}
