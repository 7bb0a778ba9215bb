/*
 * Gates writes on the entitlement and briefly shows a balloon when a write is attempted while
 * read-only. Both flows are seeded synchronously from the current entitlement and store status, so
 * readers get correct values before the collector launched in init first runs. After that, the
 * collector recomputes both flows on every combined change and carries the shown action over.
 * blocked shows the balloon and starts a timer job in scope to hide it, and dismiss and plans
 * cancel that job.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.licensing.EntitlementState
import com.dralevo.aparte.licensing.StoreStatus
import com.dralevo.aparte.licensing.Subscriptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shared read-only handling: writes are allowed unless the entitlement is
 * inactive, and a blocked write shows a balloon that hides after [balloonMs].
 */
class ReadOnlyPresenter(
    private val subscriptions: Subscriptions,
    private val scope: CoroutineScope,
    private val balloonMs: Long = BALLOON_MS,
    private val onPlans: () -> Unit,
) : WriteAccess {
    /**
     * Only INACTIVE blocks writes; every other entitlement state counts as writable.
     */
    private val _writable = MutableStateFlow(subscriptions.state.value != EntitlementState.INACTIVE)

    override val writable: StateFlow<Boolean> = _writable.asStateFlow()

    private val _state = MutableStateFlow(stateOf(subscriptions.state.value, subscriptions.status.value, null))

    val state: StateFlow<ReadOnlyUiState> = _state.asStateFlow()
    private var hiding: Job? = null

    init {
        scope.launch {
            // Both inputs are StateFlows, so combine emits as soon as collection starts and again
            // whenever either value changes.
            combine(subscriptions.state, subscriptions.status) { entitlement, status -> entitlement to status }
                .collect { (entitlement, status) ->
                    _writable.value = entitlement != EntitlementState.INACTIVE
                    // stateOf drops the carried action once access is no longer inactive, so
                    // regaining access hides the balloon.
                    _state.update { stateOf(entitlement, status, it.blocked) }
                }
        }
    }

    override fun blocked(action: WriteAction) {
        if (_writable.value) return
        _state.update { it.copy(blocked = action) }
        // Cancelling the earlier timer restarts the countdown: with 8000 ms, blocks at 0 s and 5 s
        // keep the balloon up until 13 s.
        hiding?.cancel()
        hiding =
            scope.launch {
                delay(balloonMs)
                _state.update { it.copy(blocked = null) }
            }
    }

    fun dismiss() {
        hiding?.cancel()
        _state.update { it.copy(blocked = null) }
    }

    fun plans() {
        // The balloon is cleared before onPlans runs, so it is gone when the plans are opened.
        dismiss()
        onPlans()
    }

    companion object {
        /** How long the balloon stays up. */
        const val BALLOON_MS = 8_000L

        internal fun stateOf(
            entitlement: EntitlementState,
            status: StoreStatus,
            blocked: WriteAction?,
        ): ReadOnlyUiState {
            // A blocked action is kept only while read-only.
            val readOnly = entitlement == EntitlementState.INACTIVE
            return ReadOnlyUiState(
                readOnly = readOnly,
                reason = reasonOf(status),
                blocked = if (readOnly) blocked else null,
            )
        }

        /** Why access is read-only, from the store status. */
        fun reasonOf(status: StoreStatus): ReadOnlyReason =
            when {
                // The checks run in order: revoked outranks billingRetry, and a missing lastPlan
                // gives NEVER whatever lastTrial says.
                status.revoked -> ReadOnlyReason.REFUNDED
                status.billingRetry -> ReadOnlyReason.BILLING
                status.lastPlan == null -> ReadOnlyReason.NEVER
                status.lastTrial -> ReadOnlyReason.TRIAL_ENDED
                else -> ReadOnlyReason.ENDED
            }
    }
}
