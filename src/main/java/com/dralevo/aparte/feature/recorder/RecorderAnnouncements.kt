package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.common.localized

/**
 * Spoken-feedback wording for recording state changes: "Gravando", "Gravação
 * pausada", "Gravação continuada" and "Gravação salva".
 *
 * Kept pure so the wording is tested without a changing-state graph.
 */
object RecorderAnnouncements {
    val STARTED: String get() = localized("Gravando", "Recording")
    val PAUSED: String get() = localized("Gravação pausada", "Recording paused")
    val RESUMED: String get() = localized("Gravação continuada", "Recording resumed")
    val SAVED: String get() = localized("Gravação salva", "Recording saved")

    /** The announcement for the transition from [before] to [after], or null for silence. */
    fun of(before: RecorderUiState, after: RecorderUiState): String? {
        // A problem leads: the recording is not where it was claimed to be.
        val problem = after.problem
        // Only a new or changed problem is spoken, so a problem carried across updates stays
        // silent. It outranks every phase announcement.
        if (problem != null && problem != before.problem) return problem.title()

        // Said once, when the countdown starts - and not again for each tick.
        val autoStop = after.autoStop
        if (autoStop != null && before.autoStop == null) return "${RecorderStrings.AUTO_STOP_TITLE}. ${RecorderStrings.autoStopIn(autoStop.remainingMs)}"

        // With the phase unchanged, only the moment delayed turns on is announced.
        if (before.phase == after.phase) {
            return if (after.delayed && !before.delayed) RecorderStrings.DELAYED else null
        }
        return when (after.phase) {
            // Entering RECORDING from PAUSED counts as a resume. Entering it from any other phase
            // counts as a start.
            RecorderPhase.RECORDING -> if (before.phase == RecorderPhase.PAUSED) RESUMED else STARTED
            RecorderPhase.PAUSED -> PAUSED
            // Saved once a live capture has fully stopped without a problem.
            RecorderPhase.IDLE -> if (before.phase in setOf(
                    RecorderPhase.RECORDING,
                    RecorderPhase.PAUSED,
                    RecorderPhase.FINALIZING,
                ) && after.problem == null
            ) {
                // Only leaving RECORDING, PAUSED or FINALIZING counts as saved, and only while no
                // problem is set, so a failed stop is never announced as saved.
                SAVED
            } else {
                null
            }
            else -> null
        }
    }
}

/** The headline shown for a recorder problem. */
fun RecorderProblem.title(): String = when (this) {
    // The when has no else branch, so a new RecorderProblem case won't compile until it gets a
    // title.
    RecorderProblem.MicrophoneDenied -> RecorderStrings.MIC_DENIED_TITLE
    RecorderProblem.SystemAudioSilent -> RecorderStrings.SILENT_TITLE
    is RecorderProblem.ModelsMissing -> RecorderStrings.MODELS_TITLE
    is RecorderProblem.Interrupted -> RecorderStrings.INTERRUPTED_TITLE
    is RecorderProblem.Failed -> RecorderStrings.FAILED_TITLE
}
