/*
 * Turns one recorder UI state into the floating bar's smaller record; nothing is kept between
 * calls, so each call maps one snapshot.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.meeting.BarPhase
import com.dralevo.aparte.feature.meeting.BarRecording
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderUiState

/** The floating bar's view of the recorder: its phase, the elapsed time and the louder input. */
internal object BarRecordings {
    /**
     * The level is the louder of the two inputs, e.g. a mic at 0.2 and system audio at 0.6 give
     * 0.6.
     */
    fun of(state: RecorderUiState): BarRecording = BarRecording(
        phase = when (state.phase) {
            // The bar has no idle phase, so IDLE shows as PREPARING.
            RecorderPhase.IDLE, RecorderPhase.PREPARING -> BarPhase.PREPARING
            RecorderPhase.RECORDING -> BarPhase.RECORDING
            RecorderPhase.PAUSED -> BarPhase.PAUSED
            RecorderPhase.FINALIZING -> BarPhase.FINALIZING
        },
        elapsedMs = state.elapsedMs,
        level = maxOf(state.micLevel, state.systemLevel),
        microphone = state.config.captureMicrophone,
    )
}
