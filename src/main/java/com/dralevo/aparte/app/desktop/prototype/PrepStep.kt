package com.dralevo.aparte.app.desktop.prototype

/** The steps of the chat-shaped pre-call flow, in order. */
internal enum class PrepStep {
    /**
     * Keep flow order here; reordering changes ordinal values and enum comparisons.
     */
    GOAL, PEOPLE, AGENDA, REVIEW_CONTEXT, OFFER, STATUS, REVIEW_PREP, READY, PAUSED
}
