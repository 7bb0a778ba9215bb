package com.dralevo.aparte.ui.security

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback bound to one presenter; invoking it calls dismissConfirm on that same
 * presenter.
 */
internal class PinConfirmAlertDismissConfirm(receiver: com.dralevo.aparte.ui.security.PinFormPresenter) : FunctionReferenceImpl(0, receiver, com.dralevo.aparte.ui.security.PinFormPresenter::class.java, "dismissConfirm", "dismissConfirm()V", 0), Function0<Unit> {
  override fun invoke() {
      (this.receiver as com.dralevo.aparte.ui.security.PinFormPresenter).dismissConfirm()
  }
}
