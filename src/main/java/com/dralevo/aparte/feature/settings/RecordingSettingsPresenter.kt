/*
 * Holds one StateFlow for a recording settings screen: two collectors started at construction copy
 * stored defaults into it, and refresh adds the device list. Setters only write to the defaults
 * store, so new values reach the state when the store emits them back.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.session.RecordingDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Recording defaults plus the lookup sources the selectors offer.
 * Device options are fetched on demand through [refresh] rather than tracked live.
 */
class RecordingSettingsPresenter(
    private val defaults: RecordingDefaults,
    private val catalog: AudioCatalog,
    private val scope: CoroutineScope,
) {

    private val _state = MutableStateFlow(RecordingSettingsState())
    val state: StateFlow<RecordingSettingsState> = _state.asStateFlow()

    init {
        // Each collector copies only its own fields, and update merges them into the current
        // state, so neither stream overwrites the other's values.
        scope.launch {
            defaults.observe().collect { values ->
                _state.update { it.copy(language = values.language, microphone = values.microphone, captions = values.captions, autoStop = values.autoStop) }
            }
        }
        scope.launch {
            defaults.observeBar().collect { bar ->
                _state.update { it.copy(bar = bar) }
            }
        }
    }

    fun refresh() {
        // A failing catalog call becomes an empty list, which also clears any devices loaded
        // earlier.
        val devices = runCatching { catalog.inputDevices() }.getOrDefault(emptyList())
        _state.update { it.copy(devices = devices) }
    }

    fun setLanguage(language: LanguageHint) {
        scope.launch { defaults.setLanguage(language) }
    }

    fun setCaptions(enabled: Boolean) {
        scope.launch { defaults.setCaptions(enabled) }
    }

    fun setAutoStop(enabled: Boolean) {
        scope.launch { defaults.setAutoStop(enabled) }
    }

    fun setAutoStopSilence(minutes: Int) {
        scope.launch { defaults.setAutoStopSilence(minutes) }
    }

    fun setAutoStopCountdown(seconds: Int) {
        scope.launch { defaults.setAutoStopCountdown(seconds) }
    }

    fun setBarShown(show: Boolean) {
        scope.launch { defaults.setBarShown(show) }
    }

    fun setBarLines(lines: Int) {
        scope.launch { defaults.setBarLines(lines) }
    }

    fun setBarOpacity(opacity: Int) {
        scope.launch { defaults.setBarOpacity(opacity) }
    }

    /** Resolves a pick back to the device it names; unknown uids are refused. */
    fun setMicrophone(uid: String?) {
        // A null uid is passed on as null, but a uid not in the loaded list returns before
        // anything is written. Before refresh has run, the list is empty, so every non-null pick
        // is dropped.
        val device = uid?.let { picked -> _state.value.devices.firstOrNull { it.uid == picked } ?: return }
        scope.launch { defaults.setMicrophone(device) }
    }
}
