package com.dralevo.aparte.licensing

/** A product localized for display. */
data class StoreProduct(
    val plan: PlanId,
    val name: String,
    val price: String,
    val amount: Double?,
    val currency: String,
    val perMonth: String? = null,
    val period: StorePeriod? = null,
    val intro: IntroOffer? = null,
    // True when this account is eligible for the intro offer. Off by default.
    val eligible: Boolean = false,
) {
    /** The free trial the user can take, or null. */
    val trial: IntroOffer?
        get() = intro?.takeIf { eligible && it.mode == OfferMode.FREE_TRIAL }
}
