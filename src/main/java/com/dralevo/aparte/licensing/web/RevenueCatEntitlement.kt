/*
 * Decodes one entitlement record from snake_case JSON with kotlinx.serialization, keeping its
 * dates as unparsed strings.
 */
package com.dralevo.aparte.licensing.web

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key still decodes.
 */
@Serializable
data class RevenueCatEntitlement(
    @SerialName("expires_date") val expiresDate: String? = null,
    @SerialName("grace_period_expires_date") val graceDate: String? = null,
    @SerialName("product_identifier") val productIdentifier: String? = null,
    @SerialName("purchase_date") val purchaseDate: String? = null,
)
