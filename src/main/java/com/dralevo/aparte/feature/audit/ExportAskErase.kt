package com.dralevo.aparte.feature.audit

internal class ExportAskErase(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Calls askErase() rather than erase(), so no erase is called here.
   */
  override fun invoke() {
    receiver.askErase()
  }
}
