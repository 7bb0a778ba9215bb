package com.dralevo.aparte.licensing

/** The plans the app sells, by their store product identifier. */
enum class PlanId(val productId: String) {
    YEARLY("com.dralevo.aparte.yearly"),
    MONTHLY("com.dralevo.aparte.monthly"),
    LIFETIME("com.dralevo.aparte.lifetime"),
    /**
     * Identifiers must stay distinct, since of returns the first entry that matches.
     */
    ;

    /** Whether this plan is a subscription rather than a one-time purchase. */
    val subscription: Boolean get() = this != LIFETIME

    companion object {
        /** Every identifier, for asking the stores what they know about. */
        val productIds: List<String> = entries.map { it.productId }

        /** The plan a store receipt named, if it names one of ours. */
        fun of(productId: String?): PlanId? = entries.firstOrNull { it.productId == productId }
    }
}
