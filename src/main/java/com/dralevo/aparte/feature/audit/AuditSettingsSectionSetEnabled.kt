package com.dralevo.aparte.feature.audit

internal class AuditSettingsSectionSetEnabled(
  private val receiver: AuditSettingsPresenter,
) : (Boolean) -> Unit {
  /**
   * Passes the toggle value straight to setEnabled, with no check of its own.
   */
  override fun invoke(enabled: Boolean) {
    receiver.setEnabled(enabled)
  }
}
