package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent

/** Keeps the content of a completed event and ignores every other event. */
internal class MemoryLearningComplete(var content: String? = null) {
  suspend operator fun invoke(event: LlmEvent) {
    // A later completed event replaces the earlier content; other events leave it as it is, null
    // included.
    when (event) {
      is LlmEvent.Completed -> content = event.content
      is LlmEvent.TextDelta,
      is LlmEvent.Refused,
      is LlmEvent.Failed -> Unit
    }
  }
}
