package com.dralevo.aparte.feature.meeting

/** Test tag for the automatic agents toggle. */
object AutoAgentsTags {
    /**
     * Set only inside AutoAgentsButton, which renders nothing without a status, so the tag can be
     * absent.
     */
    const val BUTTON = "auto-agents-button"
}
