/*
 * Decodes one purchase record from snake_case JSON, leaving its date an unparsed string.
 */
package com.dralevo.aparte.licensing.web

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent is_sandbox key decodes as false.
 */
@Serializable
data class RevenueCatPurchase(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("purchase_date") val purchaseDate: String? = null,
    @SerialName("is_sandbox") val sandbox: Boolean = false,
)
