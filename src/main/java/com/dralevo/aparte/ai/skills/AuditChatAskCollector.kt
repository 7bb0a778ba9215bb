package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

/** Forwards an ask's streamed text and records its final answer or failure. */
internal class AuditChatAskCollector(
    private val scope: ProducerScope<AuditChatEvent>,
    private val answer: Ref.ObjectRef<String>,
    private val failure: Ref.ObjectRef<String>,
) {
    /**
     * Only text deltas go out at once; the final answer or failure is recorded, and a later event
     * of that kind replaces it.
     */
    suspend operator fun invoke(event: LlmEvent) {
        when (event) {
            is LlmEvent.TextDelta -> scope.send(AuditChatEvent.Delta(event.text))
            is LlmEvent.Completed -> answer.element = event.content
            is LlmEvent.Refused -> failure.element = event.reason ?: AuditChatStrings.REFUSED
            is LlmEvent.Failed -> failure.element = EngineStrings.error(event.error)
        }
    }
}
