/*
 * Holds one subscription record decoded from JSON with kotlinx.serialization, mapping the
 * snake_case keys to the camelCase properties.
 */
package com.dralevo.aparte.licensing.web

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to null, or to false for
 * sandbox; all dates stay as raw strings and are not parsed here.
 */
@Serializable
data class RevenueCatSubscription(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("purchase_date") val purchaseDate: String? = null,
    @SerialName("original_purchase_date") val originalPurchaseDate: String? = null,
    @SerialName("expires_date") val expiresDate: String? = null,
    @SerialName("grace_period_expires_date") val graceDate: String? = null,
    @SerialName("billing_issues_detected_at") val billingIssueDate: String? = null,
    @SerialName("unsubscribe_detected_at") val unsubscribeDate: String? = null,
    @SerialName("refunded_at") val refundedDate: String? = null,
    @SerialName("period_type") val periodType: String? = null,
    @SerialName("is_sandbox") val sandbox: Boolean = false,
    val store: String? = null,
)
