package com.dralevo.aparte.feature.audit

internal class ExportSetEncrypt(
  private val receiver: AuditSettingsPresenter,
) : (Boolean) -> Unit {
  /**
   * Passes the flag unchanged to setEncrypt; the passphrase is set separately.
   */
  override fun invoke(encrypt: Boolean) {
    receiver.setEncrypt(encrypt)
  }
}
