package com.dralevo.aparte.feature.meeting

/** Where the automatic agents' loop is — it drives the status line. */
enum class AutoPhase {
    /**
     * AutoStrings.state switches over every phase, so a new phase needs a branch there to compile.
     */
    LISTENING,
    ROUTING,
    CALLING,
    WAITING,
    LIMIT,
    PAUSED,
}
