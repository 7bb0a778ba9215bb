package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.licensing.PlanId
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart

/**
 * Dodo Payments settings: the product id for each plan, the business id,
 * the environment (live or test) and the URL buyers return to after checkout.
 */
data class DodoConfig(
    val monthly: String,
    val yearly: String,
    val lifetime: String,
    /** The account's business id, used in the customer portal URL. */
    val businessId: String = "",
    /** True for the live Dodo environment, false for the test one. */
    val live: Boolean = false,
    /** Where Dodo sends the buyer once they have paid; only used when it is an https URL. */
    val returnUrl: String = "",
) {
    /** True once all three product ids are set. */
    val ready: Boolean get() = listOf(monthly, yearly, lifetime).all { it.isNotBlank() }

    /**
     * Ids are trimmed here, so plan() matches only an already-trimmed product id.
     */
    fun product(plan: PlanId): String = when (plan) {
        PlanId.MONTHLY -> monthly
        PlanId.YEARLY -> yearly
        PlanId.LIFETIME -> lifetime
    }.trim()

    /** The plan a Dodo product id was sold as, or null if it is not one of ours. */
    fun plan(product: String?): PlanId? =
        PlanId.entries.firstOrNull { product != null && product(it) == product }

    /**
     * The hosted checkout link for [plan], with a redirect back to [returnUrl]
     * when that is an https URL.
     */
    fun checkout(plan: PlanId): String {
        val base = "https://${prefix}checkout.dodopayments.com/buy/" +
            product(plan).encodeURLPathPart() + "?quantity=1"
        val back = returnUrl.trim()
        // Only an https return URL is added; any other value leaves the plain link. It is encoded
        // as a query parameter so its own ? and & stay inside redirect_url.
        return if (!back.startsWith("https://")) base
        else base + "&redirect_url=" + back.encodeURLParameter()
    }

    /** Customer billing portal; null until the business id is set. */
    val portal: String?
        get() {
            val slug = businessId.trim()
            // A blank business id yields null, not a login URL with an empty slug.
            if (slug.isEmpty()) return null
            return "https://${prefix}customer.dodopayments.com/login/" + slug.encodeURLPathPart()
        }

    private val prefix: String get() = if (live) "" else "test."

    val api: String get() = if (live) LIVE_API else TEST_API

    companion object {
        const val LIVE_API = "https://live.dodopayments.com"
        const val TEST_API = "https://test.dodopayments.com"
    }
}
