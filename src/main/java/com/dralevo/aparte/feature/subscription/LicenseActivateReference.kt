package com.dralevo.aparte.feature.subscription

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to the presenter's activate(). The descriptor must keep matching
 * that method.
 */
internal class LicenseActivateReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SubscriptionSettingsPresenter::class.java,
    "activate",
    "activate()V",
    0
), () -> Unit {
  override operator fun invoke() {
    (receiver as SubscriptionSettingsPresenter).activate()
  }
}
