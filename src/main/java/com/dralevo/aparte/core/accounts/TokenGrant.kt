package com.dralevo.aparte.core.accounts

/** An access token with its refresh token, expiry, scopes and optional ID token. */
data class TokenGrant(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAt: Long,
    val scopes: Set<String>,
    val idToken: String? = null,
)
