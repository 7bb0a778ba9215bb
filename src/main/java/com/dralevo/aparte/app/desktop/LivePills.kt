package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderUiState

/**
 * Decides whether the live pill is on screen: only while recording or paused, and not while
 * the note itself is open.
 */
object LivePills {
    /**
     * inNote wins: an open note hides the pill even mid-recording. Every phase besides RECORDING
     * and PAUSED hides it too.
     */
    fun shown(state: RecorderUiState): Boolean =
        !state.inNote &&
            (state.phase == RecorderPhase.RECORDING || state.phase == RecorderPhase.PAUSED)
}
