package com.dralevo.aparte.feature.audit

internal class AuditSettingsSectionCancelErase(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Only calls cancelErase(); this wrapper holds no erase state itself.
   */
  override fun invoke() {
    receiver.cancelErase()
  }
}
