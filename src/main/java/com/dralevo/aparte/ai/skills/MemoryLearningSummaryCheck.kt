package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.storage.AssistantMessage
import com.dralevo.aparte.core.storage.AssistantStatus

/** Whether any of the messages is a summary that is no longer streaming. */
internal class MemoryLearningSummaryCheck {
  /**
   * False for an empty list; a summary counts once its status is anything but streaming.
   */
  suspend operator fun invoke(messages: List<AssistantMessage>): Boolean =
    messages.any { it.skillId == "summary" && it.status != AssistantStatus.STREAMING }
}
