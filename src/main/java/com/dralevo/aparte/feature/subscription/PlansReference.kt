package com.dralevo.aparte.feature.subscription

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to the presenter's plans(), with the descriptor matching it.
 */
internal class PlansReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SubscriptionSettingsPresenter::class.java,
    "plans",
    "plans()V",
    0
), () -> Unit {
  override operator fun invoke() {
    (receiver as SubscriptionSettingsPresenter).plans()
  }
}
