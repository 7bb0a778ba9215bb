package com.dralevo.aparte.feature.recorder

/**
 * The ways a recording can go wrong.
 */
sealed interface RecorderProblem {

    /** The microphone permission is denied. */
    data object MicrophoneDenied : RecorderProblem

    /** An app is playing audio but none of it reaches the recorder. */
    data object SystemAudioSilent : RecorderProblem

    /** A speech model is not on the machine. */
    data class ModelsMissing(val detail: String) : RecorderProblem

    /** The recording was interrupted. */
    data class Interrupted(val detail: String) : RecorderProblem

    /** The recording never started. */
    data class Failed(val detail: String) : RecorderProblem
}
