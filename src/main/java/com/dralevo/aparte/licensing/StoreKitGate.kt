/*
 * Wraps a store client as a subscription source, turning each successful snapshot into a published
 * status and an active or inactive entitlement state. The start method launches one listener that
 * refreshes once, then again on every store update. Successful purchases, restores, activations
 * and deactivations also refresh. All refreshes run under one mutex, and each publish replaces the
 * pending timer that refreshes just past the next check time.
 */
package com.dralevo.aparte.licensing

import com.dralevo.aparte.core.common.WallClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [Subscriptions] backed by a [StoreClient]: serializes refreshes, retries the first load with
 * [retryMs] delays and schedules a refresh at the next status check time.
 */
class StoreKitGate(
    private val store: StoreClient,
    private val scope: CoroutineScope,
    private val clock: WallClock,
    private val retryMs: List<Long> = RETRY_MS,
) : Subscriptions {

    companion object {
        /** Retry delays used while the first refresh keeps failing and nothing has loaded yet. */
        val RETRY_MS = listOf(2000L, 10000L, 30000L)

        /** Slack added past the next check time before refreshing. */
        const val BOUNDARY_SLACK_MS = 1000L
    }

    private val _status = MutableStateFlow(StoreStatus())
    private val _state = MutableStateFlow(EntitlementState.ACTIVE) // graceful boot; fetch resolves

    override val status: StateFlow<StoreStatus> = _status.asStateFlow()
    override val state: StateFlow<EntitlementState> = _state.asStateFlow()

    override val kind: StoreKind get() = store.kind

    private val mutex = Mutex()
    private var timer: Job? = null
    private var retry: Job? = null
    private var failures = 0
    /**
     * Set on the first start call so that later calls launch no second listener.
     */
    private var started = false

    override fun start() {
        if (started) return
        started = true
        scope.launch {
            val listening = store.start()
            refresh()
            // Updates are collected only when the store reports it is listening; otherwise status
            // changes only through timers, retries and explicit calls.
            if (listening) store.updates().collect { refresh() }
        }
    }

    override suspend fun refresh() {
        mutex.withLock {
            val polled = store.snapshot()
            // A null snapshot counts as a failure, and the previous status and timer stay in
            // place.
            if (polled == null) { failed(); return }
            failures = 0
            retry?.cancel()
            publish(StoreStatus.of(polled, clock.epochMillis()))
        }
    }

    override fun requestRefresh() {
        scope.launch { refresh() }
    }

    override suspend fun canPay(): Boolean = store.canPay()

    override suspend fun products(): ProductsResult = store.products()

    override suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome {
        val outcome = store.purchase(plan, window)
        // A cancelled purchase changes nothing in the store, so it skips the refresh.
        if (outcome.result != PurchaseResult.CANCELLED) refresh()
        return outcome
    }

    override suspend fun restore(): RestoreOutcome {
        val outcome = store.restore()
        refresh()
        return outcome
    }

    override suspend fun activate(key: String): ActivationResult {
        val outcome = store.activate(key)
        if (outcome == ActivationResult.ACTIVATED) refresh()
        return outcome
    }

    override suspend fun deactivate(): Boolean {
        val ok = store.deactivate()
        if (ok) refresh()
        return ok
    }

    private fun failed() {
        failures++
        if (_status.value.loaded) return // already loaded once — no load retries
        // With the default list, the first three failures wait 2000, 10000 and 30000 ms. The
        // fourth finds no delay, so it publishes an empty loaded status and retries end.
        val wait = retryMs.getOrNull(failures - 1)
        if (wait == null) { publish(StoreStatus(loaded = true)); return } // load retries exhausted
        retry?.cancel()
        retry = scope.launch { delay(wait); refresh() }
    }

    private fun publish(status: StoreStatus) {
        _status.value = status
        _state.value = if (status.active) EntitlementState.ACTIVE else EntitlementState.INACTIVE

        // Cancelling first keeps only one boundary timer pending, even when publishes come
        // quickly.
        timer?.cancel()
        val now = clock.epochMillis()
        val next = status.nextCheck(now)
        timer = if (next != null) {
            // For example, a check 5000 ms from now gives a delay of 6000 ms, so the refresh lands
            // after the boundary.
            scope.launch { delay(next - now + BOUNDARY_SLACK_MS); refresh() }
        } else null
    }
}
