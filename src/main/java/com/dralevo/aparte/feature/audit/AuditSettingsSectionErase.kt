package com.dralevo.aparte.feature.audit

internal class AuditSettingsSectionErase(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Calls erase() directly, unlike ExportAskErase, which calls askErase() instead.
   */
  override fun invoke() {
    receiver.erase()
  }
}
