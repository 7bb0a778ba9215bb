package com.dralevo.aparte.licensing

import kotlinx.coroutines.flow.StateFlow

/**
 * The contract every store backend implements.
 */
interface Subscriptions : EntitlementGate {

    /** The current store status. */
    val status: StateFlow<StoreStatus>

    /** Where the purchase is verified. Defaults to the App Store. */
    val kind: StoreKind get() = StoreKind.APP_STORE

    /** Starts the store backend. */
    fun start()

    /** Asks for a [refresh] without waiting for it. */
    fun requestRefresh()

    /** True when the store can take a payment right now. */
    suspend fun canPay(): Boolean

    /** The store's products and their prices. */
    suspend fun products(): ProductsResult

    /** Buy [plan], presenting the purchase over [window]. */
    suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome

    /** Restore prior purchases. */
    suspend fun restore(): RestoreOutcome

    /**
     * Spend an activation [key] and adopt the owned plan. Backends that do not take activation
     * keys return [ActivationResult.UNSUPPORTED].
     */
    suspend fun activate(key: String): ActivationResult = ActivationResult.UNSUPPORTED

    /** Deactivate a local activation. Backends without one return false. */
    suspend fun deactivate(): Boolean = false
}
