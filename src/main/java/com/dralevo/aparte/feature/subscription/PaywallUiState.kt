package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StoreProduct
import com.dralevo.aparte.licensing.StoreStatus

/**
 * The state of the paywall: the store's catalog is in [products], the current [phase]
 * drives what is shown, and [note] holds the last notice, if any. The yearly plan is
 * selected by default.
 */
data class PaywallUiState(
  val visible: Boolean = false,
  val entry: PaywallEntry = PaywallEntry.MENU,
  val phase: PaywallPhase = PaywallPhase.LOADING,
  /** The catalog read from the store; empty until it is loaded. */
  val products: List<StoreProduct> = emptyList(),
  val selected: PlanId = PlanId.YEARLY,
  val status: StoreStatus = StoreStatus(),
  /** The last notice to show, if any: see [PaywallNote]. */
  val note: PaywallNote? = null,
  val restoring: Boolean = false,
  /** The plan that was just bought, if any. */
  val bought: PlanId? = null,
  /** Whether a restore just recovered the access. */
  val restored: Boolean = false,
  /** The index of the focused element. */
  val focus: Int = 0,
  val key: String = "",
  val activating: Boolean = false,
  /** Whether the paywall was opened to cancel a subscription. */
  val cancelSubscription: Boolean = false,
) {
  /**
   * The subscribed plan, if the access is a trial or a subscription and the plan will
   * renew; null otherwise.
   */
  val current: PlanId?
    get() =
      status.subscription?.takeIf {
        (status.access == Access.TRIAL || status.access == Access.SUBSCRIBED) && status.willRenew
      }

  /** The catalog item for [plan], or null if the store did not offer it. */
  fun product(plan: PlanId): StoreProduct? = products.firstOrNull { it.plan == plan }

  /** Whether the plans are shown: in the ready and buying phases. */
  val showsPlans: Boolean
    get() = phase == PaywallPhase.READY || phase == PaywallPhase.BUYING
}
