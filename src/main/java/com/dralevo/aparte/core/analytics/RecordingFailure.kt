package com.dralevo.aparte.core.analytics

/** Why a recording could not start. */
enum class RecordingFailure : AnalyticsId {
    /**
     * Only failures to start belong here. How a started recording ended goes in RecordingOutcome
     * instead.
     */
    MICROPHONE_PERMISSION, MODELS_MISSING, MODELS_FAILED, SOURCE_FAILED
}
