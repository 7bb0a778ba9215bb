package com.dralevo.aparte.feature.audit

internal class ExportExportAction(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Calls export(), the same presenter call that ExportButtonExport makes.
   */
  override fun invoke() {
    receiver.export()
  }
}
