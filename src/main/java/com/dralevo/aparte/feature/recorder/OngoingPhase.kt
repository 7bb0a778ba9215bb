package com.dralevo.aparte.feature.recorder

/** Where that meeting's capture pipeline stands. */
enum class OngoingPhase {
    /** Capturing and transcribing live. */
    RECORDING,

    /** Capture is paused. */
    PAUSED,

    /** Audio has stopped and the final transcript is being produced. */
    FINALIZING,
}
