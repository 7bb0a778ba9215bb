package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.feature.recorder.RecorderUiState

/** Live-pill copy, localized via [com.dralevo.aparte.core.common.localized]. */
object LivePillStrings {
    /**
     * The getter calls localized on every read instead of fixing the text once.
     */
    val OPEN get() = localized("Abrir a janela da transcrição", "Open the Transcript Window")

    /** The pill's accessible name: the state it shows, then where one activation takes you. */
    fun description(state: RecorderUiState): String {
        // Any phase but PAUSED reads as recording. The pill shows only for RECORDING or PAUSED.
        val stateText = if (state.phase == RecorderPhase.PAUSED) {
            RecorderStrings.PAUSED
        } else {
            RecorderStrings.RECORDING
        }
        // The state word and elapsed time, then the same action text as the tooltip.
        return "$stateText ${RecorderStrings.elapsed(state.elapsedMs)}. $OPEN"
    }
}
