package com.dralevo.aparte.feature.meeting

/** The live automatic agents state. */
data class AutoStatus(
    val phase: AutoPhase,
    val calls: Int,
    val max: Int,
    val agent: String? = null,
) {
    /**
     * Derived from phase alone, so setting PAUSED is the only way to pause.
     */
    val paused: Boolean
        get() = phase == AutoPhase.PAUSED
}
