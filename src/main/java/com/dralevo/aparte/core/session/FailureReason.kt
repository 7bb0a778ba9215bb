package com.dralevo.aparte.core.session

/**
 * Closed set of reasons a session can fail.
 */
enum class FailureReason {
    /** Microphone permission is absent. */
    MICROPHONE_PERMISSION,

    /** Required models are not installed. */
    MODELS_MISSING,

    /** The models could not be loaded. */
    MODELS_FAILED,

    /** The audio source could not be started. */
    SOURCE_FAILED,
}
