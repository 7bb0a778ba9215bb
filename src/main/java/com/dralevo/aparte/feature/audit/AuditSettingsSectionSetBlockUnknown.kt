package com.dralevo.aparte.feature.audit

internal class AuditSettingsSectionSetBlockUnknown(
  private val receiver: AuditSettingsPresenter,
) : (Boolean) -> Unit {
  /**
   * Passes the checkbox value unchanged to setBlockUnknown on the presenter.
   */
  override fun invoke(blockUnknown: Boolean) {
    receiver.setBlockUnknown(blockUnknown)
  }
}
