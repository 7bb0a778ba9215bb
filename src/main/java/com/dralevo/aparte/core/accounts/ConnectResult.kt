package com.dralevo.aparte.core.accounts

/**
 * Terminal outcome of a connect.
 */
sealed interface ConnectResult {
    /**
     * @property added true when this account was newly added; false when it
     * updated an existing account.
     */
    data class Connected(val account: Account, val added: Boolean) : ConnectResult

    /** The attempt failed; [error] explains why. */
    data class Failed(val error: AccountError) : ConnectResult
}
