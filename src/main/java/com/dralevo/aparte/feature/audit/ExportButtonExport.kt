package com.dralevo.aparte.feature.audit

internal class ExportButtonExport(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  /**
   * Calls export() as well, so both export triggers behave the same.
   */
  override fun invoke() {
    receiver.export()
  }
}
