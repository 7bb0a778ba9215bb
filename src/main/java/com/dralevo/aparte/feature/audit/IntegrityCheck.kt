/*
 * Adapts AuditSettingsPresenter.check() into a no-argument callback.
 */
package com.dralevo.aparte.feature.audit

internal class IntegrityCheck(
  private val receiver: AuditSettingsPresenter,
) : () -> Unit {
  override fun invoke() {
    receiver.check()
  }
}
