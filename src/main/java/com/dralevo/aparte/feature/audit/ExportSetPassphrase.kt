package com.dralevo.aparte.feature.audit

internal class ExportSetPassphrase(
  private val receiver: AuditSettingsPresenter,
) : (String) -> Unit {
  /**
   * Forwards the text as is, an empty string included, to setPassphrase.
   */
  override fun invoke(passphrase: String) {
    receiver.setPassphrase(passphrase)
  }
}
