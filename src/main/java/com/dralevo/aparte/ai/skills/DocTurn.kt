package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.Role

/** One completed chat turn as the model should see it, oldest first. */
data class DocTurn(val request: String, val reply: String) {
    /**
     * Each turn becomes two messages, user then assistant: 20 kept turns give 40, and only the
     * last assistant reply is flagged cached. An empty history yields no messages.
     */
    companion object {
        /** How many of the latest turns are kept. */
        const val HISTORY_TURNS = 20

        /** The last [HISTORY_TURNS] turns of [history]. */
        fun recent(history: List<DocTurn>): List<DocTurn> = history.takeLast(HISTORY_TURNS)

        /** [history] as user/assistant messages, oldest first. Only the
         *  last reply is flagged as cached. */
        fun messages(history: List<DocTurn>): List<LlmMessage> =
            history.flatMapIndexed { i, turn ->
                listOf(
                    LlmMessage(Role.USER, listOf(ContentPart(turn.request))),
                    LlmMessage(
                        Role.ASSISTANT,
                        listOf(ContentPart(turn.reply, cacheable = i == history.lastIndex)),
                    ),
                )
            }
    }
}
