package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.session.TranscriptionChoiceState

/**
 * Everything the Speech models screen shows.
 */
data class SpeechModelsUiState(
    val install: InstallState,
    val rows: List<SpeechModelRow> = emptyList(),
    val usedBytes: Long? = null,
    val freeBytes: Long? = null,
    val recording: Boolean = false,
    val verifying: Boolean = false,
    val broken: List<String>? = null,
    val removing: Boolean = false,
    val transcription: TranscriptionChoiceState = TranscriptionChoiceState(),
    val parakeetDownloaded: Boolean = false,
    /** Names of the Apple speech languages this screen downloaded and that are now in place. */
    val appleDownloaded: List<String> = emptyList(),
) {
    /** True while recording, verifying or checking the install. */
    val busy: Boolean
        get() = recording || verifying || install is InstallState.Checking
}
