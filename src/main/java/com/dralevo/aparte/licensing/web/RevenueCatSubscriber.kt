package com.dralevo.aparte.licensing.web

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One subscriber as RevenueCat's REST API returns it. The maps are keyed by entitlement or product
 * identifier; absent keys decode as empty.
 */
@Serializable
data class RevenueCatSubscriber(
    val entitlements: Map<String, RevenueCatEntitlement> = emptyMap(),
    val subscriptions: Map<String, RevenueCatSubscription> = emptyMap(),
    @SerialName("non_subscriptions") val purchases: Map<String, List<RevenueCatPurchase>> = emptyMap(),
    @SerialName("management_url") val managementUrl: String? = null,
)
