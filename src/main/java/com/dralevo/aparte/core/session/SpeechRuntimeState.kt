package com.dralevo.aparte.core.session

/**
 * The observable readiness states for the speech runtime.
 */
sealed interface SpeechRuntimeState {
    data object Idle : SpeechRuntimeState

    data object Loading : SpeechRuntimeState

    data object Ready : SpeechRuntimeState

    /** One or more required model files are missing. */
    data class Missing(
        val files: List<String>,
    ) : SpeechRuntimeState

    /**
     * A failure other than missing model files, carrying a message describing it.
     */
    data class Failed(
        val message: String,
    ) : SpeechRuntimeState
}
