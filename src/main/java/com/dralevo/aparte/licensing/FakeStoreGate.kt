/*
 * Simulates a store's billing lifecycle for a chosen situation, so the app's licensing screens can
 * run without a real store. Each call that changes what is shown ends in publish. publish maps the
 * current situation through statusOf at the clock's current time and pushes the result to both
 * flows. purchase is the only code here that changes the situation, and it records the purchase
 * time before publishing so that an active status can carry it. products, purchase and restore
 * each suspend for waitMs before answering.
 */
package com.dralevo.aparte.licensing

import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.WallClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A store that simulates the billing lifecycle for a chosen [FakeSituation],
 * dated by the given clock. No money changes hands.
 */
class FakeStoreGate(
    situation: FakeSituation,
    private val clock: WallClock,
    private val waitMs: Long = WAIT_MS,
) : Subscriptions {

    /**
     * Readable from outside but changed only by purchase. Every published status is derived from
     * it, so any new assignment must be followed by publish or the flows go stale.
     */
    var situation: FakeSituation = situation
        private set

    /** When the last purchase happened. */
    private var boughtAt: Long? = null

    /**
     * Holds a default StoreStatus until the first publish, while the entitlement below starts
     * ACTIVE, so the two flows can disagree until start, refresh or a purchase runs.
     */
    private val _status = MutableStateFlow(StoreStatus())
    override val status: StateFlow<StoreStatus> = _status.asStateFlow()

    private val _state = MutableStateFlow(EntitlementState.ACTIVE)
    override val state: StateFlow<EntitlementState> = _state.asStateFlow()

    /**
     * All three refresh entry points recompute synchronously from the current situation and the
     * clock, and none of them waits.
     */
    override fun start() = publish()

    override suspend fun refresh() = publish()

    override fun requestRefresh() = publish()

    /** Payments are unavailable only in [FakeSituation.NO_PAYMENTS]. */
    override suspend fun canPay(): Boolean = situation != FakeSituation.NO_PAYMENTS

    override suspend fun products(): ProductsResult {
        delay(waitMs)

        // The products failed to load.
        if (situation == FakeSituation.NO_PRODUCTS) {
            // The failure comes after the same delay as a success, with an empty product list.
            return ProductsResult(emptyList(), StoreFailure.NETWORK)
        }

        // The last StoreProduct argument is true only in situations with no plan on record. For
        // example, TRIAL_ENDED and EXPIRED give false even though the trial is still attached.
        val fresh = situation in setOf(
            FakeSituation.NONE,
            FakeSituation.NO_PAYMENTS,
            FakeSituation.PENDING,
        )

        // Both subscriptions share one free trial, and its length works out to 2 weeks × count 1 =
        // 14 days.
        val trial = IntroOffer(
            OfferMode.FREE_TRIAL,
            Language.pick("R\$ 0,00", "\$0.00"),
            StorePeriod(PeriodUnit.WEEK, 2),
            1,
        )

        // Lifetime passes only five arguments, so its remaining StoreProduct parameters keep their
        // defaults.
        val products = listOf(
            StoreProduct(
                PlanId.YEARLY,
                Language.pick("Anual", "Yearly"),
                Language.pick("R\$ 119,90", "\$39.99"),
                Language.pick(119.9, 39.99),
                Language.pick("BRL", "USD"),
                Language.pick("R\$ 9,99", "\$3.33"),
                StorePeriod(PeriodUnit.YEAR, 1),
                trial,
                fresh,
            ),
            StoreProduct(
                PlanId.MONTHLY,
                Language.pick("Mensal", "Monthly"),
                Language.pick("R\$ 14,90", "\$4.99"),
                Language.pick(14.9, 4.99),
                Language.pick("BRL", "USD"),
                null,
                StorePeriod(PeriodUnit.MONTH, 1),
                trial,
                fresh,
            ),
            StoreProduct(
                PlanId.LIFETIME,
                Language.pick("Vitalícia", "Lifetime"),
                Language.pick("R\$ 299,90", "\$99.99"),
                Language.pick(299.9, 99.99),
                Language.pick("BRL", "USD"),
            ),
        )
        return ProductsResult(products)
    }

    override suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome {
        delay(waitMs)

        // A pending purchase returns without changing the situation or boughtAt, and it publishes
        // nothing.
        if (situation == FakeSituation.PENDING) {
            return PurchaseOutcome(PurchaseResult.PENDING, plan)
        }

        // A first subscription carries the trial. Switching plans does not.
        val fresh = situation == FakeSituation.NONE || situation == FakeSituation.NO_PAYMENTS

        // Buying lifetime while a renewing subscription is held keeps that
        // subscription alongside it.
        val held = status.value.access
        // This reads the status published before this purchase, so it reflects the plan being
        // replaced.
        val subscribed = held == Access.TRIAL || held == Access.SUBSCRIBED
        // Yearly starts a trial only from a fresh situation, and monthly never does. Lifetime
        // bought over a renewing subscription gives LIFETIME_ACTIVE, as from YEARLY. From
        // TRIAL_CANCELLED, where willRenew is false, it gives plain LIFETIME.
        situation = when (plan) {
            PlanId.YEARLY -> if (fresh) FakeSituation.TRIAL else FakeSituation.YEARLY
            PlanId.MONTHLY -> FakeSituation.MONTHLY
            PlanId.LIFETIME -> if (!subscribed || !status.value.willRenew) {
                FakeSituation.LIFETIME
            } else {
                FakeSituation.LIFETIME_ACTIVE
            }
        }
        // This must be set before publish, which copies it into the active status.
        boughtAt = clock.epochMillis()
        publish()
        return PurchaseOutcome(PurchaseResult.PURCHASED, plan)
    }

    override suspend fun restore(): RestoreOutcome {
        delay(waitMs)
        publish()
        return RestoreOutcome(RestoreResult.OK)
    }

    private fun publish() {
        // Dates are recomputed from the current time on each publish. A TRIAL status therefore
        // always shows 12 days left, however long ago it was bought.
        var next = statusOf(situation, clock.epochMillis())
        // An active status carries the time of the last purchase.
        if (next.active) next = next.copy(purchasedAt = boughtAt)

        _status.value = next
        // The entitlement flow follows the status's active flag, so both flows change together
        // after each publish.
        _state.value = if (next.active) EntitlementState.ACTIVE else EntitlementState.INACTIVE
    }

    companion object {
        /**
         * The default delay, in milliseconds, for products, purchase and restore.
         */
        const val WAIT_MS = 600L
        private const val DAY_MS = 86_400_000L

        /** The status a situation shows at [now]. */
        fun statusOf(situation: FakeSituation, now: Long): StoreStatus = when (situation) {
            // No plan held: apart from loaded, every field keeps its default.
            FakeSituation.NONE,
            FakeSituation.NO_PAYMENTS,
            FakeSituation.NO_PRODUCTS,
            FakeSituation.PENDING,
            -> StoreStatus(loaded = true)

            // The trial has 12 days left and renews into yearly.
            FakeSituation.TRIAL -> StoreStatus(
                loaded = true,
                access = Access.TRIAL,
                plan = PlanId.YEARLY,
                subscription = PlanId.YEARLY,
                endsAt = now + 12 * DAY_MS,
                willRenew = true,
                nextPlan = PlanId.YEARLY,
            )

            // Same as TRIAL with only 3 days left, and willRenew is false.
            FakeSituation.TRIAL_CANCELLED -> StoreStatus(
                loaded = true,
                access = Access.TRIAL,
                plan = PlanId.YEARLY,
                subscription = PlanId.YEARLY,
                endsAt = now + 3 * DAY_MS,
                willRenew = false,
                nextPlan = PlanId.YEARLY,
            )

            // There is no access. lastTrial marks that the yearly plan held was only a trial,
            // which ended a day ago.
            FakeSituation.TRIAL_ENDED -> StoreStatus(
                loaded = true,
                lastPlan = PlanId.YEARLY,
                lastTrial = true,
                endedAt = now - DAY_MS,
            )

            FakeSituation.MONTHLY -> StoreStatus(
                loaded = true,
                access = Access.SUBSCRIBED,
                plan = PlanId.MONTHLY,
                subscription = PlanId.MONTHLY,
                endsAt = now + 20 * DAY_MS,
                willRenew = true,
                nextPlan = PlanId.MONTHLY,
            )

            FakeSituation.YEARLY -> StoreStatus(
                loaded = true,
                access = Access.SUBSCRIBED,
                plan = PlanId.YEARLY,
                subscription = PlanId.YEARLY,
                endsAt = now + 200 * DAY_MS,
                willRenew = true,
                nextPlan = PlanId.YEARLY,
            )

            FakeSituation.LIFETIME -> StoreStatus(
                loaded = true,
                access = Access.LIFETIME,
                plan = PlanId.LIFETIME,
            )

            // subscription is MONTHLY here even when the lifetime purchase was made over a yearly
            // subscription.
            FakeSituation.LIFETIME_ACTIVE -> StoreStatus(
                loaded = true,
                access = Access.LIFETIME,
                plan = PlanId.LIFETIME,
                subscription = PlanId.MONTHLY,
                endsAt = now + 18 * DAY_MS,
                willRenew = true,
                nextPlan = PlanId.MONTHLY,
            )

            // The paid period ended 6 days ago, but the status still grants SUBSCRIBED access
            // while graceUntil is 10 days ahead and billing is retried.
            FakeSituation.GRACE -> StoreStatus(
                loaded = true,
                access = Access.SUBSCRIBED,
                plan = PlanId.MONTHLY,
                subscription = PlanId.MONTHLY,
                endsAt = now - 6 * DAY_MS,
                willRenew = true,
                nextPlan = PlanId.MONTHLY,
                graceUntil = now + 10 * DAY_MS,
                billingRetry = true,
            )

            // Billing is still being retried after access ended 20 days ago, so no access remains.
            FakeSituation.RETRY -> StoreStatus(
                loaded = true,
                billingRetry = true,
                lastPlan = PlanId.MONTHLY,
                endedAt = now - 20 * DAY_MS,
            )

            FakeSituation.EXPIRED -> StoreStatus(
                loaded = true,
                lastPlan = PlanId.YEARLY,
                endedAt = now - 5 * DAY_MS,
            )
        }
    }
}
