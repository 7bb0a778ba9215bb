package com.dralevo.aparte.feature.subscription

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the presenter's editKey(String). Arity 1 and the descriptor must keep
 * matching that signature.
 */
internal class LicenseEditKeyReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SubscriptionSettingsPresenter::class.java,
    "editKey",
    "editKey(Ljava/lang/String;)V",
    0
), (String) -> Unit {
  override operator fun invoke(p0: String) {
    (receiver as SubscriptionSettingsPresenter).editKey(p0)
  }
}
