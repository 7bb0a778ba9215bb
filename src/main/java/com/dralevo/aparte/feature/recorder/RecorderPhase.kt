package com.dralevo.aparte.feature.recorder

/** The recorder's lifecycle phases. */
enum class RecorderPhase {
    /**
     * Declaration order sets each phase's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    IDLE,
    PREPARING,
    RECORDING,
    PAUSED,
    FINALIZING,
}
