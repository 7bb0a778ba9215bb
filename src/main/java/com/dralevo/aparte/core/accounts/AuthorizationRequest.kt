package com.dralevo.aparte.core.accounts

/**
 * Everything the authorization session needs to drive the provider's page: what
 * to open, the redirect to match, the PKCE + state that bind it to the flow, and
 * the optional nonce that binds an issued ID token to the request.
 */
data class AuthorizationRequest(
    val provider: AccountProvider,
    val redirectUri: String,
    val pkce: Pkce,
    val state: String,
    val nonce: String?,
    /** Pre-select a chooser account via the provider's `login_hint`. */
    val loginHint: String? = null,
)
