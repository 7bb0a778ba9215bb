/*
 * Pairs a purchase result with an optional plan and failure, both null by default.
 */
package com.dralevo.aparte.licensing

data class PurchaseOutcome(
    val result: PurchaseResult,
    val plan: PlanId? = null,
    val failure: StoreFailure? = null,
)
