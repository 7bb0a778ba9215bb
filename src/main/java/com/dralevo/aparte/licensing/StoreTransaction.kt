package com.dralevo.aparte.licensing

/**
 * One store transaction for [plan], as reported by a store backend.
 *
 * • [expiresAt] and [revokedAt] are null when the store reports no such time.
 * • [intro], [upgraded] and [sandbox] are flags carried over from the store's transaction.
 */
data class StoreTransaction(
    val plan: PlanId,
    val purchasedAt: Long,
    val expiresAt: Long? = null,
    val revokedAt: Long? = null,
    val intro: Boolean = false,
    val upgraded: Boolean = false,
    val sandbox: Boolean = false,
)
