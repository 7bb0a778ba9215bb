package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderUiState

/** Decides when the transcript layout opens or closes as recording preparation changes. */
internal object TranscriptFollow {
    fun change(before: RecorderUiState, after: RecorderUiState): TranscriptChange? = when {
        !before.preparing && after.preparing -> TranscriptChange.OPEN
        // Closes only when preparation ended without starting, while still idle and with no
        // problem, so a failure stays visible.
        before.preparing && !after.preparing && !after.starting &&
            after.phase == RecorderPhase.IDLE && after.problem == null -> TranscriptChange.CLOSE
        else -> null
    }
}
