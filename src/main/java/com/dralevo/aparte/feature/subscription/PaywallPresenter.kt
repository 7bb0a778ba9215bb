package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.ActivationResult
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.PurchaseResult
import com.dralevo.aparte.licensing.RestoreResult
import com.dralevo.aparte.licensing.StoreFailure
import com.dralevo.aparte.licensing.StoreKind
import com.dralevo.aparte.licensing.Subscriptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Notes that live on the key field in activation mode. */
private val KEY_NOTES = setOf(
    PaywallNote.KEY_NOT_FOUND, PaywallNote.KEY_INACTIVE,
    PaywallNote.KEY_LIMIT, PaywallNote.KEY_UNKNOWN, PaywallNote.KEY_FAILED
)

/**
 * The paywall screen's source of truth.
 *
 * Loads the catalog, starts purchases, restores and activates license keys
 * through [Subscriptions], and mirrors the outcomes as [PaywallUiState].
 */
class PaywallPresenter(
    private val subscriptions: Subscriptions,
    private val scope: CoroutineScope,
    private val analytics: Analytics = NoOpAnalytics,
    private val openAccount: () -> Unit = {},
    private val onClosed: (entry: PaywallEntry, purchased: Boolean) -> Unit = { _: PaywallEntry, _: Boolean -> },
) {

    private val _state = MutableStateFlow(PaywallUiState(status = subscriptions.status.value))
    val state: StateFlow<PaywallUiState> = _state.asStateFlow()

    /** The in-flight catalog load; loading again cancels it. */
    private var loading: Job? = null

    init {
        // Follow entitlement changes: a pending payment that turns active
        // completes the paywall.
        scope.launch {
            subscriptions.status.collect { s ->
                _state.update {
                    // Only PENDING turns into DONE here; bought takes the selected plan because
                    // the status change carries no purchase.
                    val became = it.phase == PaywallPhase.PENDING && s.active
                    it.copy(
                        status = s,
                        phase = if (became) PaywallPhase.DONE else it.phase,
                        bought = if (became) it.selected else it.bought
                    )
                }
            }
        }
    }

    // -- Lifecycle --

    /**
     * Presents the paywall for [entry]: a lifetime owner sees the owned face,
     * everyone else the freshly loaded catalog.
     */
    fun open(entry: PaywallEntry) {
        val status = subscriptions.status.value
        analytics.track(
            AnalyticsEvent.PaywallShown(
                PurchaseTracking.source(entry),
                PurchaseTracking.access(status.access)
            )
        )
        _state.update {
            it.copy(
                visible = true,
                entry = entry,
                note = null,
                restoring = false,
                bought = null,
                restored = false,
                focus = it.focus + 1,
                status = status,
                cancelSubscription = false
            )
        }
        if (status.access == Access.LIFETIME) {
            // Cancelled so a catalog load started by an earlier open cannot replace OWNED with
            // READY or ERROR.
            loading?.cancel()
            _state.update { it.copy(phase = PaywallPhase.OWNED) }
        } else {
            load()
        }
    }

    fun retry() {
        load()
    }

    fun accountSettings() {
        openAccount()
    }

    // -- Plan choices --

    /** Moves the card selection to a live, purchasable plan; ignored otherwise. */
    fun select(plan: PlanId) {
        val s = _state.value
        if (s.phase != PaywallPhase.READY) return
        // The plan already owned cannot be selected, nor a plan missing from the catalog.
        if (plan == s.current || s.product(plan) == null) return
        _state.update { it.copy(selected = plan, note = null) }
    }

    /** Buys the selected plan; the outcome moves to the success, pending or error face. */
    fun buy(window: String) {
        val s = _state.value
        if (s.phase != PaywallPhase.READY) return
        if (s.selected == s.current || s.product(s.selected) == null) return
        val plan = s.selected
        // Outside the App Store a live plan changes in the portal; only lifetime can be bought on top.
        val portal = subscriptions.kind != StoreKind.APP_STORE
        // A live monthly or yearly plan outside the App Store is blocked with a note and no
        // purchase attempt.
        if (portal && s.status.active && plan != PlanId.LIFETIME) {
            _state.update { it.copy(note = PaywallNote.CHANGE_IN_PORTAL) }
            return
        }
        val renewing = s.current != null
        _state.update {
            it.copy(
                phase = PaywallPhase.BUYING,
                note = null,
                cancelSubscription = portal && plan == PlanId.LIFETIME && renewing
            )
        }
        analytics.track(
            AnalyticsEvent.PurchaseStarted(
                PurchaseTracking.plan(plan),
                PurchaseTracking.source(s.entry)
            )
        )
        scope.launch {
            val outcome = subscriptions.purchase(plan, window)
            analytics.track(
                AnalyticsEvent.PurchaseFinished(
                    PurchaseTracking.plan(plan),
                    PurchaseTracking.end(outcome)
                )
            )
            _state.update {
                when (outcome.result) {
                    PurchaseResult.PURCHASED -> it.copy(phase = PaywallPhase.DONE, bought = plan)
                    PurchaseResult.PENDING -> it.copy(phase = PaywallPhase.PENDING)
                    PurchaseResult.CANCELLED -> it.copy(phase = PaywallPhase.READY)
                    PurchaseResult.UNVERIFIED -> it.copy(
                        phase = PaywallPhase.READY,
                        note = PaywallNote.PURCHASE_UNVERIFIED
                    )

                    // Payments not allowed on the device show the no-payments face.
                    PurchaseResult.UNAVAILABLE, PurchaseResult.FAILED ->
                        if (outcome.failure == StoreFailure.NOT_ALLOWED) it.copy(phase = PaywallPhase.NO_PAYMENTS)
                        else it.copy(phase = PaywallPhase.READY, note = PaywallNote.PURCHASE_FAILED)
                }
            }
        }
    }

    // -- License key --

    /** Opens the key form; a no-op outside license builds or while buying or loading. */
    fun enterKey() {
        val phase = _state.value.phase
        // The key form exists only in license builds.
        if (subscriptions.kind != StoreKind.LICENSE) return
        if (phase == PaywallPhase.BUYING || phase == PaywallPhase.LOADING) return
        _state.update { it.copy(phase = PaywallPhase.PENDING, note = null) }
    }

    /**
     * A handed-off key: opens the key form with it and activates it. A blank
     * handoff opens nothing.
     */
    fun receiveKey(key: String) {
        val clean = key.trim()
        if (clean.isEmpty()) return
        // A load finishing later would overwrite PENDING with READY or ERROR, so it is cancelled
        // first.
        loading?.cancel()
        _state.update {
            it.copy(
                visible = true,
                phase = PaywallPhase.PENDING,
                note = null,
                restoring = false,
                restored = false,
                focus = it.focus + 1,
                status = subscriptions.status.value,
                key = clean,
                activating = false
            )
        }
        activate()
    }

    fun editKey(key: String) {
        _state.update { it.copy(key = key, note = null) }
    }

    /** Redeems the pasted key; a correct one closes it as success. */
    fun activate() {
        val s = _state.value
        // The activating flag keeps a second tap from starting a parallel activation.
        if (s.phase != PaywallPhase.PENDING || s.activating) return
        if (s.key.isBlank()) return
        _state.update { it.copy(activating = true, note = null) }
        scope.launch {
            // Uses the key read before launch, so edits made while activating do not change what
            // is redeemed.
            val outcome = subscriptions.activate(s.key)
            val status = subscriptions.status.value
            _state.update {
                // Both must hold; ACTIVATED while the entitlement is still inactive falls through
                // to KEY_FAILED.
                if (outcome == ActivationResult.ACTIVATED && status.active) {
                    it.copy(
                        phase = PaywallPhase.DONE,
                        status = status,
                        bought = status.plan ?: it.selected,
                        key = "",
                        activating = false
                    )
                } else {
                    it.copy(note = note(outcome), activating = false)
                }
            }
        }
    }

    // -- Restore --

    /** Restores purchases; an empty result shows a note. */
    fun restore() {
        // No restore while one runs or while a purchase is in flight.
        if (_state.value.restoring || _state.value.phase == PaywallPhase.BUYING) return
        _state.update { it.copy(restoring = true, note = null) }
        scope.launch {
            val report = subscriptions.restore()
            val status = subscriptions.status.value
            analytics.track(
                AnalyticsEvent.PurchaseRestored(
                    PurchaseTracking.restore(report.result, status.active)
                )
            )
            _state.update {
                when (report.result) {
                    RestoreResult.OK -> if (status.active) {
                        it.copy(phase = PaywallPhase.DONE, status = status, restored = true, restoring = false)
                    } else {
                        it.copy(note = PaywallNote.RESTORE_NONE, restoring = false)
                    }

                    RestoreResult.CANCELLED -> it.copy(restoring = false)
                    RestoreResult.FAILED -> it.copy(note = PaywallNote.RESTORE_FAILED, restoring = false)
                }
            }
        }
    }

    /** Checks whether a pending payment has arrived. */
    fun checkPayment() {
        val s = _state.value
        if (s.phase != PaywallPhase.PENDING || s.restoring) return
        _state.update { it.copy(restoring = true, note = null) }
        scope.launch {
            val report = subscriptions.restore()
            val status = subscriptions.status.value
            analytics.track(
                AnalyticsEvent.PurchaseRestored(
                    PurchaseTracking.restore(report.result, status.active)
                )
            )
            _state.update {
                when {
                    status.active ->
                        it.copy(
                            phase = PaywallPhase.DONE,
                            status = status,
                            bought = it.bought ?: it.selected,
                            restoring = false
                        )

                    // The user may have left the key or pending face while the restore ran; then
                    // the outcome posts no note over the new face.
                    it.phase != PaywallPhase.PENDING -> it.copy(restoring = false)
                    report.result == RestoreResult.FAILED -> it.copy(note = PaywallNote.RESTORE_FAILED, restoring = false)
                    else -> it.copy(note = PaywallNote.PAYMENT_NOT_FOUND, restoring = false)
                }
            }
        }
    }

    /**
     * OK on an outcome face: outside the key form it dismisses; on it, a key
     * note is cleared and the catalog returns, reloaded when empty.
     */
    fun acknowledge() {
        val s = _state.value
        if (s.phase != PaywallPhase.PENDING) {
            close()
            return
        }
        // Only key-field notes are cleared; any other note stays on the catalog.
        if (s.note in KEY_NOTES) _state.update { it.copy(note = null) }
        // The catalog is empty when the key form was reached without a successful load, for
        // example through receiveKey, so it is fetched now.
        if (s.products.isEmpty()) load() else _state.update { it.copy(phase = PaywallPhase.READY) }
    }

    /**
     * Hides the paywall and tells [onClosed] whether access was gained
     * (bought, restored, or the entitlement is live).
     */
    fun close() {
        val s = _state.value
        // Hiding twice reports onClosed only once.
        if (!s.visible) return
        loading?.cancel()
        _state.update { it.copy(visible = false, restoring = false) }
        // Uses the state read before hiding; access also counts an entitlement that went live by
        // other means.
        onClosed(s.entry, s.bought != null || s.restored || subscriptions.status.value.active)
    }

    // -- Load --

    private fun load() {
        loading?.cancel()
        // LOADING is set before the coroutine starts, so buy() and select() are refused at once.
        _state.update { it.copy(phase = PaywallPhase.LOADING) }
        loading = scope.launch {
            // Device that can't pay: say so, without a catalog attempt.
            if (!subscriptions.canPay()) {
                _state.update { it.copy(phase = PaywallPhase.NO_PAYMENTS) }
                analytics.track(AnalyticsEvent.AppError(ErrorArea.PAYWALL, ErrorKind.NO_PAYMENTS))
                return@launch
            }
            val result = subscriptions.products()
            // Catalog products in plan order.
            val live = PlanId.entries.mapNotNull { plan -> result.products.firstOrNull { it.plan == plan } }
            if (live.isEmpty()) {
                // Only NETWORK is reported as such; a missing failure or any other counts as
                // UNEXPECTED.
                val kind = if (result.failure == StoreFailure.NETWORK) ErrorKind.NETWORK else ErrorKind.UNEXPECTED
                analytics.track(AnalyticsEvent.AppError(ErrorArea.PAYWALL, kind))
            }
            _state.update {
                if (live.isEmpty()) {
                    it.copy(phase = PaywallPhase.ERROR, products = emptyList())
                } else {
                    // choice() reads products from the state it gets, and `it` still holds the
                    // previous catalog, so it must see a copy that already has the new list.
                    // Example: current YEARLY with monthly, yearly and lifetime loaded gives
                    // LIFETIME.
                    val seeded = it.copy(products = live)
                    it.copy(phase = PaywallPhase.READY, products = live, selected = choice(seeded))
                }
            }
        }
    }

    private fun note(outcome: ActivationResult): PaywallNote = when (outcome) {
        ActivationResult.NOT_FOUND -> PaywallNote.KEY_NOT_FOUND
        ActivationResult.INACTIVE -> PaywallNote.KEY_INACTIVE
        ActivationResult.LIMIT -> PaywallNote.KEY_LIMIT
        ActivationResult.UNKNOWN_PRODUCT -> PaywallNote.KEY_UNKNOWN
        // ACTIVATED reaches here only when the entitlement did not turn active afterwards.
        ActivationResult.ACTIVATED, ActivationResult.NETWORK, ActivationResult.FAILED,
        ActivationResult.UNSUPPORTED,
        -> PaywallNote.KEY_FAILED
    }

    /** Prechecks the catalog's best value: yearly, then lifetime, then monthly. */
    private fun choice(s: PaywallUiState): PlanId {
        // If no plan other than the current one is in the catalog, this still returns YEARLY;
        // select() and buy() ignore a plan that is current or has no product.
        val available = s.products.map { it.plan }.filter { it != s.current }
        return listOf(PlanId.YEARLY, PlanId.LIFETIME, PlanId.MONTHLY)
            .firstOrNull { it in available }
            ?: PlanId.YEARLY
    }
}
