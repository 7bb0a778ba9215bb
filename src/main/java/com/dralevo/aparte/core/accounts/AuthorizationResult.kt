package com.dralevo.aparte.core.accounts

/**
 * How an authorization session ended.
 */
sealed interface AuthorizationResult {
    /** The provider returned an authorization code. */
    data class Code(val code: String) : AuthorizationResult

    /** The user didn't complete the provider protocol inside the time limit. */
    data object TimedOut : AuthorizationResult

    /** The provider declined, or the redirect was malformed. */
    data class Failed(val error: String, val description: String? = null) : AuthorizationResult
}
