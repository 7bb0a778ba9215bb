/*
 * Conversation entries are either speech bubbles or assistant answers, each keyed by a kind
 * prefix.
 */
package com.dralevo.aparte.feature.meeting

sealed interface ConversationItem {
    val key: String

    data class Speech(
        val bubble: Bubble,
        val lead: Boolean = true,
        val run: List<Long> = bubble.segmentIds,
        val runKey: String = bubble.key,
    ) : ConversationItem {
        /**
         * The prefix keeps a bubble and a card that share an id from colliding.
         */
        override val key: String
            get() = "b-${bubble.key}"
    }

    data class Answer(val card: AssistantCard) : ConversationItem {
        override val key: String
            get() = "a-${card.id}"
    }
}
