package com.dralevo.aparte.core.accounts

/** Claims read from an id_token. */
data class IdClaims(
    val issuer: String?,
    val audience: List<String>,
    val expiresAt: Long?,
    val nonce: String?,
    // Who the account is.
    val subject: String?,
    val objectId: String?,
    val tenant: String?,
    val email: String?,
    val preferredUsername: String?,
    val name: String?,
)
