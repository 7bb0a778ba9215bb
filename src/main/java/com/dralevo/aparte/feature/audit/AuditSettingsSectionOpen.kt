package com.dralevo.aparte.feature.audit

internal class AuditSettingsSectionOpen(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Takes no argument and only calls open() on the shared presenter.
   */
  override fun invoke() {
    receiver.open()
  }
}
