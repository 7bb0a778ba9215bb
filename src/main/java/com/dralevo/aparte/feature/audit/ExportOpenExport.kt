package com.dralevo.aparte.feature.audit

internal class ExportOpenExport(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Calls openExport(), which is separate from export(), which this wrapper never calls.
   */
  override fun invoke() {
    receiver.openExport()
  }
}
