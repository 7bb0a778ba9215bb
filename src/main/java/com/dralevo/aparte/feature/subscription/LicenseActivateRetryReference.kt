package com.dralevo.aparte.feature.subscription

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Targets the same activate() as LicenseActivateReference, so a retry runs a full activation
 * again.
 */
internal class LicenseActivateRetryReference(receiver: Any) : FunctionReferenceImpl(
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
