package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.licensing.PlanId
import io.ktor.http.encodeURLPathPart

/**
 * The RevenueCat API key and web purchase link the web store is configured with.
 */
data class WebStoreConfig(
    val apiKey: String,
    val webLink: String,
) {
    /** True when both values are set. */
    val ready: Boolean get() = apiKey.isNotBlank() && webLink.isNotBlank()

    /**
     * Hosted checkout URL for [user] buying [plan].
     */
    fun checkout(user: String, plan: PlanId): String =
        "${WebStoreConfig.CHECKOUT}/${webLink.encodeURLPathPart()}/${user.encodeURLPathPart()}" +
            "/checkout?package_id=${WebStoreConfig.PACKAGES.getValue(plan)}"

    companion object {
        const val API = "https://api.revenuecat.com/v1/subscribers"

        const val CHECKOUT = "https://pay.rev.cat"

        /**
         * RevenueCat package ids per plan, with the leading `$` already URL-encoded.
         */
        val PACKAGES = mapOf(
            PlanId.MONTHLY to "%24rc_monthly",
            PlanId.YEARLY to "%24rc_annual",
            PlanId.LIFETIME to "%24rc_lifetime",
        )
    }
}
