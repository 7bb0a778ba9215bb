package com.dralevo.aparte.feature.subscription

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to restore(). The receiver cast throws if it is not a presenter.
 */
internal class RestoreReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SubscriptionSettingsPresenter::class.java,
    "restore",
    "restore()V",
    0
), () -> Unit {
  override operator fun invoke() {
    (receiver as SubscriptionSettingsPresenter).restore()
  }
}
