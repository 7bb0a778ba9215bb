package com.dralevo.aparte.feature.subscription

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to deactivate(). If the receiver is not a SubscriptionSettingsPresenter, invoke
 * throws ClassCastException.
 */
internal class LicenseDeactivateReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SubscriptionSettingsPresenter::class.java,
    "deactivate",
    "deactivate()V",
    0
), () -> Unit {
  override operator fun invoke() {
    (receiver as SubscriptionSettingsPresenter).deactivate()
  }
}
