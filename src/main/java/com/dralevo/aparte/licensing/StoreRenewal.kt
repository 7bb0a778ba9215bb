package com.dralevo.aparte.licensing

/** One renewal snapshot. */
data class StoreRenewal(
    val plan: PlanId,
    val state: RenewalState,
    val willAutoRenew: Boolean,
    val next: PlanId? = null,
    val renewsAt: Long? = null,
    val expiresAt: Long? = null,
    val graceUntil: Long? = null,
    val retry: Boolean = false,
    val reason: ExpirationReason? = null,
    val intro: Boolean = false,
)
