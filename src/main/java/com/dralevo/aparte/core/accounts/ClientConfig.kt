package com.dralevo.aparte.core.accounts

/**
 * The build-time OAuth client identity for one provider — the public `client_id`
 * identifying *this* app, plus an optional `client_secret`.
 *
 * A confidential client carries a [clientSecret] even in a mobile app, so the
 * shipping artifact carries a static, shared credential. It is not treated as
 * secret: its only value is that it ties requests to the app's own registration.
 * The PKCE `code_verifier` is random per-flow and is the protection.
 */
data class ClientConfig(
    val clientId: String,
    val clientSecret: String? = null,
)
