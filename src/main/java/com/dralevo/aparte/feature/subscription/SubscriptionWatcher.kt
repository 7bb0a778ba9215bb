package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.Money
import com.dralevo.aparte.core.analytics.SubscriptionChange
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StoreStatus
import com.dralevo.aparte.licensing.Subscriptions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter

/**
 * Turns store-state changes into analytics events by watching [Subscriptions.status].
 * A repeat of the same state is ignored.
 *
 * The last reported state is persisted. Without a saved baseline the first thing
 * observed would be reported as a change; in that case only a recent purchase is
 * reported at all.
 */
class SubscriptionWatcher(
    private val subscriptions: Subscriptions,
    private val analytics: Analytics,
    private val scope: CoroutineScope,
    private val load: suspend () -> String?,
    private val save: suspend (String) -> Unit,
    private val clock: WallClock = SystemWallClock,
) {
    /**
     * Set once by start() and never cleared, so a watcher collects at most once.
     */
    private var job: Job? = null

    /**
     * Idempotent: a second collector would report every change twice.
     */
    fun start() {
        if (job != null) return
        job = scope.launch {
            subscriptions.status
                // Before the first answer from the store the status is a placeholder,
                // not a fact, so it is neither reported nor persisted.
                .filter { it.loaded }
                .collect { status ->
                    val current = TrackedStatus.of(status) ?: return@collect
                    // Read on every emission, so the comparison is always against the last saved
                    // state, not an in-memory copy.
                    val previous = TrackedStatus.decode(load())
                    if (previous == current) return@collect

                    // A null previous means no usable baseline, so only fresh() decides whether
                    // anything is reported.
                    val change = if (previous == null) fresh(status)
                        else TrackedStatus.change(previous, current)
                    // A null change still falls through to save(), so the baseline advances even
                    // when nothing is reported.
                    if (change != null) report(change, status, current.plan)

                    // Saved only after a report has been handed over. The reverse
                    // order would lose the event if the process died in between.
                    save(current.encode())
                }
        }
    }

    /**
     * First signal with no saved baseline. Reported only when the purchase is
     * recent enough to be a real event.
     */
    private fun fresh(status: StoreStatus): SubscriptionChange? {
        val bought = status.purchasedAt ?: return null
        // RECENT_MS is 172,800,000 ms. A purchase 49 hours old reports nothing but is still saved
        // as the baseline. A purchase time later than the clock gives a negative age and counts as
        // recent.
        if (clock.epochMillis() - bought > RECENT_MS) return null
        return when (status.access) {
            Access.TRIAL -> SubscriptionChange.TRIAL_STARTED
            Access.SUBSCRIBED, Access.LIFETIME -> SubscriptionChange.PURCHASED
            // No access: nothing was acquired, so nothing to say.
            Access.NONE -> null
        }
    }

    private suspend fun report(
        change: SubscriptionChange,
        status: StoreStatus,
        plan: PlanId?,
    ) {
        // A null name still sends SubscriptionChanged, and TrialStarted when it applies, but the
        // return below then skips Purchase and Refund.
        val name = plan?.let(PurchaseTracking::plan)
        analytics.track(AnalyticsEvent.SubscriptionChanged(change, name))
        if (change == SubscriptionChange.TRIAL_STARTED) {
            analytics.track(AnalyticsEvent.TrialStarted(name))
        }

        // A sandbox purchase moves no money, so it gets no Purchase or Refund.
        if (plan == null || name == null || status.sandbox) return

        // Deterministic per plan and purchase time.
        val txn = "${name.id}_${status.purchasedAt ?: clock.epochMillis()}"
        // Every other change reports only the events sent above.
        when (change) {
            SubscriptionChange.PURCHASED, SubscriptionChange.CONVERTED ->
                analytics.track(AnalyticsEvent.Purchase(name, change, txn, money(plan)))
            SubscriptionChange.REFUNDED ->
                analytics.track(AnalyticsEvent.Refund(name, txn, money(plan)))
            else -> Unit
        }
    }

    /**
     * Best-effort: the price decorates an event, it does not decide one.
     * [CancellationException] is re-thrown rather than swallowed.
     */
    private suspend fun money(plan: PlanId): Money? = try {
        subscriptions.products().of(plan)
            ?.let { product -> product.amount?.let { Money(it, product.currency) } }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    companion object {
        /** Two days. */
        const val RECENT_MS = 48L * 60 * 60 * 1000

        const val KEY = "analytics.subscription.status"
    }
}
