/*
 * Contract for a purchase backend covering setup, payment ability, product listing, purchase and
 * restore, plus a Flow signalling changes; kind defaults to app store.
 */
package com.dralevo.aparte.licensing

import kotlinx.coroutines.flow.Flow

interface StoreClient {
    val kind: StoreKind get() = StoreKind.APP_STORE

    suspend fun start(): Boolean

    suspend fun canPay(): Boolean

    suspend fun products(): ProductsResult

    suspend fun snapshot(): StoreSnapshot?

    suspend fun purchase(plan: PlanId, window: String): PurchaseOutcome

    suspend fun restore(): RestoreOutcome

    // License-key activation; unsupported unless a client overrides it.
    suspend fun activate(key: String): ActivationResult = ActivationResult.UNSUPPORTED

    /**
     * Returns false unless a client overrides it.
     */
    suspend fun deactivate(): Boolean = false

    fun updates(): Flow<Unit>
}
