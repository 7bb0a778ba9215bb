package com.dralevo.aparte.licensing

/** What a product offers to new buyers. */
data class IntroOffer(
    val mode: OfferMode,
    /** What it costs, for the line that shows it. */
    val price: String,
    /** How long one charge covers. */
    val period: StorePeriod,
    /** How many of those it repeats for. */
    val count: Int,
) {
    /** The whole offer as a length of time. */
    val length: StorePeriod get() = StorePeriod(period.unit, period.value * count.coerceAtLeast(1))
}
