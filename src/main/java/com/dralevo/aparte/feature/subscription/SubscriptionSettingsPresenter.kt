/*
 * Keeps one UI state flow for the subscription settings screen and changes it in response to user
 * actions. The init block copies every status emission from Subscriptions into that state.
 * Restore, activate and deactivate each set a busy flag and launch work in the given scope. When
 * the work ends they clear the flag and set a result note. Load, restore, activate and deactivate
 * each return at once if their flag shows work already running. Navigation goes out through the
 * onPlans and open callbacks, not through the state.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.licensing.ActivationResult
import com.dralevo.aparte.licensing.RestoreResult
import com.dralevo.aparte.licensing.Subscriptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the subscription settings: the state follows [Subscriptions.status], loads the catalogue,
 * and restores a purchase / activates / deactivates a license key.
 */
public class SubscriptionSettingsPresenter(
    private val subscriptions: Subscriptions,
    private val scope: CoroutineScope,
    private val onPlans: () -> Unit,
    private val open: (String) -> Unit,
    private val analytics: Analytics = NoOpAnalytics,
) {
    /**
     * The state starts from the current status value, so it shows that status before the collector
     * below has run.
     */
    private val _state = MutableStateFlow(SubscriptionSettingsUiState(status = subscriptions.status.value))
    public val state: StateFlow<SubscriptionSettingsUiState> = _state.asStateFlow()

    /**
     * This flag lives outside the state and only blocks overlapping loads. It is reset in finally,
     * so a load that throws still lets a later call try again.
     */
    private var loading = false

    init {
        scope.launch {
            subscriptions.status.collect { status ->
                _state.update { s ->
                    // Drop a stale "Activated"/"Deactivated" note once the entitlement flips the other way.
                    val stale = (s.note == SettingsNote.DEACTIVATED && status.license != null) ||
                        (s.note == SettingsNote.ACTIVATED && status.license == null)
                    s.copy(status = status, note = if (stale) null else s.note)
                }
            }
        }
    }

    public fun load() {
        // Returns once products is non-empty, so the catalogue is fetched at most once. An empty
        // result leaves products empty, and the next call fetches again.
        if (loading || _state.value.products.isNotEmpty()) return
        loading = true
        scope.launch {
            try {
                subscriptions.refresh()
                val products = subscriptions.products().products
                _state.update { it.copy(products = products) }
            } finally {
                loading = false
            }
        }
    }

    public fun act(action: SummaryAction) {
        // Reads the status held in state, which the collector keeps in step with
        // subscriptions.status.
        val status = _state.value.status
        open(
            when (action) {
                SummaryAction.MANAGE -> StoreLinks.manage(status)
                SummaryAction.UPDATE_PAYMENT -> StoreLinks.billing(status)
            },
        )
    }

    public fun plans() {
        onPlans()
    }

    public fun restore() {
        if (_state.value.restoring) return
        // Clears any old note so an earlier result is not shown while the restore runs.
        _state.update { it.copy(restoring = true, note = null) }
        scope.launch {
            val outcome = subscriptions.restore()
            // Active is read from subscriptions.status.value right after restore, because _state
            // only changes when the collector runs.
            analytics.track(
                AnalyticsEvent.PurchaseRestored(
                    PurchaseTracking.restore(result = outcome.result, active = subscriptions.status.value.active),
                ),
            )
            val note = when (outcome.result) {
                // OK with no active entitlement gives RESTORE_NONE. CANCELLED leaves no note.
                RestoreResult.OK -> if (subscriptions.status.value.active) SettingsNote.RESTORED else SettingsNote.RESTORE_NONE
                RestoreResult.FAILED -> SettingsNote.RESTORE_FAILED
                RestoreResult.CANCELLED -> null
            }
            _state.update { it.copy(restoring = false, note = note) }
        }
    }

    public fun editKey(key: String) {
        // Any edit clears the note, so a KEY_NOT_FOUND message goes away as soon as the user
        // types.
        _state.update { it.copy(key = key, note = null) }
    }

    public fun activate() {
        val key = _state.value.key
        // Empty or whitespace-only keys are ignored. The key read above is the one sent, even if
        // editKey changes it during the call.
        if (_state.value.activating || key.isBlank()) return
        _state.update { it.copy(activating = true, note = null) }
        scope.launch {
            val note = when (subscriptions.activate(key)) {
                ActivationResult.ACTIVATED -> SettingsNote.ACTIVATED
                ActivationResult.NOT_FOUND -> SettingsNote.KEY_NOT_FOUND
                ActivationResult.INACTIVE -> SettingsNote.KEY_INACTIVE
                ActivationResult.LIMIT -> SettingsNote.KEY_LIMIT
                ActivationResult.UNKNOWN_PRODUCT -> SettingsNote.KEY_UNKNOWN
                // Network, generic failure and unsupported all give the same KEY_FAILED note.
                ActivationResult.NETWORK, ActivationResult.FAILED, ActivationResult.UNSUPPORTED -> SettingsNote.KEY_FAILED
            }
            // Only success clears the field. Any other result keeps the current text, which may
            // differ from the key that was sent.
            _state.update {
                it.copy(
                    activating = false,
                    key = if (note == SettingsNote.ACTIVATED) "" else it.key,
                    note = note,
                )
            }
        }
    }

    public fun deactivate() {
        if (_state.value.deactivating) return
        _state.update { it.copy(deactivating = true, note = null) }
        scope.launch {
            // A false result shows DEACTIVATE_FAILED. A DEACTIVATED note is later dropped by the
            // collector if a license appears again.
            val ok = subscriptions.deactivate()
            _state.update {
                it.copy(
                    deactivating = false,
                    note = if (ok) SettingsNote.DEACTIVATED else SettingsNote.DEACTIVATE_FAILED,
                )
            }
        }
    }
}
