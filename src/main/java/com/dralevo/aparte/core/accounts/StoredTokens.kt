package com.dralevo.aparte.core.accounts

import kotlinx.serialization.Serializable

/** The secret half of a connected service. */
@Serializable
data class StoredTokens(
    val refresh: String? = null,
    val access: String? = null,
    val expiresAt: Long = 0,
    val scopes: List<String> = emptyList(),
)
