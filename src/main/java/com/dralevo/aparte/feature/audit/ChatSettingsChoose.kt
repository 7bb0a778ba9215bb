package com.dralevo.aparte.feature.audit

internal class ChatSettingsChoose(
  private val receiver: AuditChatPresenter,
) : (Int) -> Unit {
  /**
   * No range check here; the index reaches choose() exactly as given.
   */
  override fun invoke(index: Int) {
    receiver.choose(index)
  }
}
