package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.ai.skills.AuditChatModel
import com.dralevo.aparte.core.audit.ChatShare

/**
 * Everything the chat thread screen renders, one immutable snapshot.
 */
data class AuditChatState(
  val turns: List<ChatTurnView> = emptyList(),
  /** The composer text. */
  val draft: String = "",
  /** Tokens streamed so far for the in-progress answer; null when idle. */
  val streaming: String? = null,
  /** The turns attached as context. */
  val attached: List<Long> = emptyList(),
  /** The model being asked; null until one is ready. */
  val model: AuditChatModel? = null,
  /** The models offered for selection. */
  val options: List<String> = emptyList(),
  /** The persisted model value for each option. */
  val values: List<String> = emptyList(),
  /** Index of the currently selected option. */
  val selected: Int = 0,
  /** Which tier of the ledger the next question ships. */
  val share: ChatShare = ChatShare.ATTACHED,
) {
  /** True while an answer is being generated. */
  val busy: Boolean
    get() = streaming != null

  /** Whether the composer can be sent at all. */
  val canSend: Boolean
    get() = !busy && draft.isNotBlank() && model != null
}
