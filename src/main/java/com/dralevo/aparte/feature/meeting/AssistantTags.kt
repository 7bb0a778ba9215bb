package com.dralevo.aparte.feature.meeting

/** Stable test tags for the assistant surface. */
object AssistantTags {
    /**
     * Tests find nodes by these exact strings, so changing a value breaks lookups even if the
     * Kotlin name stays the same.
     */
    const val CARD = "assistant-card"
    const val COMPOSER = "assistant-composer"
    const val SKILLS = "assistant-skills"
    const val ERROR = "assistant-error"
    const val QUESTION = "assistant-question"
    const val STEP = "assistant-step"
    const val ACTION = "assistant-action"
    const val ROUTING = "assistant-routing"
    const val INSIGHT = "assistant-insight"

    // The floating surface's insight segment and its items.
    const val INSIGHT_BUTTON = "assistant-insight-button"
    const val INSIGHT_ITEM = "assistant-insight-item"

    // The floating surface's send button.
    const val SEND = "assistant-send"

    // The floating surface's entries toggle and the turns it flips.
    const val INSIGHT_TOGGLE = "assistant-insight-toggle"
    const val ASKED = "assistant-asked"
    const val ASKED_BADGE = "assistant-asked-badge"
    const val WRITTEN = "assistant-written"
}
