package com.dralevo.aparte.ui.permissions

import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.PermissionKind
import com.dralevo.aparte.core.session.PermissionState
import com.dralevo.aparte.core.session.SystemAudioCheck
import com.dralevo.aparte.core.session.SystemSettingsLauncher
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and intentions for the Permissions screen. All OS permission
 * access goes through the [CapturePermissions] facade and OS settings
 * through [SystemSettingsLauncher].
 *
 * Enabling a denied permission opens the channel's section in system
 * settings. Turning a granted permission OFF asks first, then opens
 * settings. The microphone state comes live from [CapturePermissions];
 * system audio cannot be read back, so its state is derived from the
 * persisted "asked" and "heard" flags.
 */
class PermissionsPresenter(
    private val permissions: CapturePermissions,
    private val systemSettings: SystemSettingsLauncher,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val probe: suspend () -> SystemAudioCheck,
    recording: Flow<Boolean> = flowOf(false),
) {
    companion object {
        /** Settings keys for the system-audio channel. */
        const val SYSTEM_AUDIO_ASKED = "permissions.system_audio.asked"
        const val SYSTEM_AUDIO_HEARD = "permissions.system_audio.heard"
        private const val ASKED = "1"
    }

    private val _state = MutableStateFlow(PermissionsUiState())
    val state: StateFlow<PermissionsUiState> = _state.asStateFlow()

    init {
        // Mirror the recording flag into the UI state.
        scope.launch {
            recording.collect { on ->
                _state.update { it.copy(recording = on) }
            }
        }
    }

    /** Re-read what is observable: microphone live, system audio from the persisted flags. */
    fun refresh() {
        scope.launch {
            // A call that throws (NativeUnavailable without the macOS host) leaves the microphone unknown.
            val microphone = runCatching { permissions.microphoneStatus() }.getOrNull()
            // Only whether a key is present matters; the stored value is never read.
            val asked = settings.get(SYSTEM_AUDIO_ASKED) != null
            val heard = settings.get(SYSTEM_AUDIO_HEARD) != null
            // Either flag marks the channel as used: asked absent and heard present still gives
            // used=true, heard=true.
            _state.update {
                it.copy(
                    microphone = microphone,
                    systemAudioUsed = asked || heard,
                    systemAudioHeard = heard,
                )
            }
        }
    }

    /**
     * Turning a permission ON requests it (the OS prompt for the mic, a
     * probe check for system audio), or opens settings when it was
     * denied. Turning a granted one OFF asks for confirmation first.
     */
    fun toggle(
        kind: PermissionKind,
        on: Boolean,
    ) {
        val current = _state.value.row(kind).state
        // UNKNOWN is acted on only for system audio; an UNKNOWN microphone falls through to the
        // ignored branch.
        when {
            on && current == PermissionState.NOT_ASKED -> {
                request(kind)
            }

            on && current == PermissionState.UNKNOWN && kind == PermissionKind.SYSTEM_AUDIO -> {
                check()
            }

            on && current == PermissionState.DENIED -> {
                openSettings(kind)
            }

            // Only arms the confirmation; nothing is revoked until confirmRevoke opens settings.
            !on && current == PermissionState.GRANTED -> {
                _state.update { it.copy(revoking = kind) }
            }

            else -> {
                // Other combinations are ignored.
            }
        }
    }

    /** Runs the system-audio probe and records whether it was heard. */
    fun check() {
        // Refuses while a probe runs or a session records; checking is set synchronously below, so
        // a second tap before the coroutine starts is also rejected.
        if (_state.value.checking || _state.value.recording) return
        // Clear the previous result so a stale outcome is not shown while the probe runs.
        _state.update { it.copy(checking = true, checkResult = null) }
        scope.launch {
            // A test counts as having asked for system audio.
            settings.set(SYSTEM_AUDIO_ASKED, ASKED)
            val result = probe()
            // Only a heard probe keeps the confirmation; anything else clears it.
            val persist = if (result == SystemAudioCheck.HEARD) ASKED else null
            // Any result other than HEARD writes null, so a failed probe also drops an earlier
            // confirmation.
            settings.set(SYSTEM_AUDIO_HEARD, persist)
            _state.update {
                it.copy(
                    systemAudioUsed = true,
                    systemAudioHeard = result == SystemAudioCheck.HEARD,
                    checking = false,
                    checkResult = result,
                )
            }
        }
    }

    /** Open the system settings pane for the given permission. */
    fun openSettings(kind: PermissionKind) {
        systemSettings.open(kind.pane)
        if (kind == PermissionKind.SYSTEM_AUDIO) {
            // System audio cannot be read back: forget the earlier confirmation.
            _state.update { it.copy(systemAudioHeard = false, checkResult = null) }
            scope.launch {
                settings.set(SYSTEM_AUDIO_HEARD, null)
            }
        }
    }

    /** Confirmed: open the settings pane of the permission being revoked. */
    fun confirmRevoke() {
        // No-op when no revoke is pending; clears it before opening settings so the prompt closes
        // first.
        val kind = _state.value.revoking ?: return
        _state.update { it.copy(revoking = null) }
        openSettings(kind)
    }

    fun cancelRevoke() {
        _state.update { it.copy(revoking = null) }
    }

    /** The session used system audio: mark the channel as used and asked. */
    fun systemAudioUsed() {
        _state.update { it.copy(systemAudioUsed = true) }
        scope.launch {
            settings.set(SYSTEM_AUDIO_ASKED, ASKED)
        }
    }

    /** "I heard the other side": the persisted confirmation of the system-audio channel. */
    fun systemAudioHeard() {
        // Already confirmed: skip rewriting the flags and clearing checkResult.
        if (_state.value.systemAudioHeard) return
        _state.update {
            it.copy(
                systemAudioUsed = true,
                systemAudioHeard = true,
                checkResult = null,
            )
        }
        scope.launch {
            // Both flags are written so refresh later derives used=true and heard=true.
            settings.set(SYSTEM_AUDIO_ASKED, ASKED)
            settings.set(SYSTEM_AUDIO_HEARD, ASKED)
        }
    }

    private fun request(kind: PermissionKind) {
        when (kind) {
            PermissionKind.MICROPHONE -> {
                scope.launch {
                    val result = runCatching { permissions.microphone() }.getOrNull() ?: return@launch
                    _state.update { it.copy(microphone = result) }
                }
            }

            PermissionKind.SYSTEM_AUDIO -> {
                // System audio has no OS prompt, so requesting it runs the probe.
                check()
            }
        }
    }
}
