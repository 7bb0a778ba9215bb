package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.VoiceSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Business logic for the voice-profile list: availability, the profile list, inline
 * rename, and the two independent destructive-action states (one-profile delete +
 * delete-all).
 *
 * `busy` is a universal exclusivity latch: while a mutation is in flight no opener is
 * accepted and `cancel` is ignored.
 *
 * Errors surface as a screen message, never thrown into composition, and are reported
 * once to [analytics].
 */
class VoiceProfilesPresenter(
    private val voices: VoiceProfiles,
    private val scope: CoroutineScope,
    private val analytics: Analytics = NoOpAnalytics,
) {
    private val _state = MutableStateFlow(VoiceProfilesUiState())

    /** Current UI state of the voice-profile screen. */
    val state: StateFlow<VoiceProfilesUiState> = _state.asStateFlow()

    init {
        // Availability is collected on its own, so it can change without a new profile list
        // arriving.
        scope.launch { voices.observeAvailable().collect { available -> _state.update { it.copy(available = available) } } }
        scope.launch { voices.observe().collect { profiles ->
            _state.update { current ->
                // Every open dialog follows its row across mutations; a deleted target closes.
                val renaming = current.renaming?.let { target -> profiles.firstOrNull { it.id == target.id } }
                // A target missing from the new list becomes null, which closes the confirmation.
                val deleting = current.deleting?.let { target -> profiles.firstOrNull { it.id == target.id } }
                // Delete-all closes once the list is empty, since there is nothing left to
                // confirm.
                val deletingAll = current.deletingAll && profiles.isNotEmpty()
                current.copy(
                    profiles = profiles,
                    renaming = renaming,
                    deleting = deleting,
                    deletingAll = deletingAll,
                )
            }
        } }
    }

    /**
     * Opens the inline rename dialog for [profile]. Ignored while another vault operation
     * is in flight.
     */
    fun startRename(profile: VoiceSummary) = _state.update { current ->
        if (current.busy) current
        else current.copy(renaming = profile, deleting = null, deletingAll = false, error = null)
    }

    /** Renames the target profile. Success closes the dialog; a taken name keeps it open. */
    fun rename(name: String) {
        // With no rename dialog open, this returns without touching state.
        val target = _state.value.renaming ?: return
        if (_state.value.busy) return
        // The latch is set before launching, so a second call made before the coroutine runs is
        // rejected at the busy check.
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            // A false result means the name is taken and the dialog stays open. A thrown error is
            // reported and also keeps it open.
            val renamed = runCatching { voices.rename(target.id, name) }
            renamed.exceptionOrNull()?.let { report(it) }
            _state.update {
                when {
                    renamed.isFailure -> it.copy(busy = false, error = SettingsStrings.VOICE_FAILED)
                    // Only reached on success, so getOrThrow returns the Boolean here.
                    renamed.getOrThrow() -> it.copy(renaming = null, busy = false)
                    else -> it.copy(busy = false, error = SettingsStrings.VOICE_NAME_TAKEN)
                }
            }
        }
    }

    /**
     * Opens the delete confirmation for [profile]. Ignored while another vault operation
     * is in flight.
     */
    fun startDelete(profile: VoiceSummary) = _state.update { current ->
        if (current.busy) current
        else current.copy(renaming = null, deleting = profile, deletingAll = false, error = null)
    }

    /** Deletes the target profile. */
    fun delete() {
        val target = _state.value.deleting ?: return
        // This resolves to the private run below, not the standard-library run, because a member
        // takes precedence.
        run { voices.delete(target.id) }
    }

    /**
     * Opens the delete-everything confirmation. Ignored while another vault operation is
     * in flight or when there are no profiles.
     */
    fun startDeleteAll() = _state.update { current ->
        if (!current.busy && current.profiles.isNotEmpty()) {
            // Opening one dialog always closes the others, so at most one is open at a time.
            current.copy(renaming = null, deleting = null, deletingAll = true, error = null)
        } else current
    }

    /** Deletes every profile once the delete-everything confirmation is open. */
    fun deleteAll() {
        // Does nothing unless the confirmation is open.
        if (!_state.value.deletingAll) return
        run { voices.deleteAll() }
    }

    /**
     * Closes whichever dialog or confirmation is open and clears the message, unless a
     * mutation is in flight.
     */
    fun cancel() = _state.update { current ->
        if (current.busy) current
        else current.copy(renaming = null, deleting = null, deletingAll = false, error = null)
    }

    /**
     * Runs a vault mutation under the busy latch. Success closes the delete
     * confirmations; failure keeps them open and surfaces the screen message.
     */
    private fun run(action: suspend () -> Unit) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            val done = runCatching { action() }
            done.exceptionOrNull()?.let { report(it) }
            _state.update {
                // Success clears both delete confirmations but leaves any rename target as it is.
                if (done.isSuccess) it.copy(deleting = null, deletingAll = false, busy = false)
                else it.copy(busy = false, error = SettingsStrings.VOICE_FAILED)
            }
        }
    }

    /**
     * Every failure is tagged UNEXPECTED; only the exception's type tells them apart.
     */
    private fun report(error: Throwable) = analytics.track(
        AnalyticsEvent.AppError(
            ErrorArea.VOICE,
            ErrorKind.UNEXPECTED,
            AnalyticsEvent.AppError.typeOf(error),
        ),
    )
}
