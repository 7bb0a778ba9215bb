/*
 * Maps the recorder's UI state onto the library's true or false recording flag, reading the
 * current state value once per call.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderUiState

/**
 * Tells the library whether the recorder is doing anything other than idling.
 */
fun applyRecordingState(library: LibraryPresenter, recorderState: State<RecorderUiState>) {
    // Every phase that is not IDLE gives true, so the library sees all of those phases as
    // recording.
    library.setRecording(recorderState.value.phase != RecorderPhase.IDLE)
}
