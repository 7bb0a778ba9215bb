package com.dralevo.aparte.core.accounts

/**
 * Outcome of removing an account.
 *
 * **[pending] means the server-side revocation never completed** — the app's own
 * sign-in is removed, but the provider may still consider the app's access
 * active. For [manual] removals revoking access is a step the user completes in
 * their own account settings.
 */
data class DisconnectResult(
    /** The provider that was removed, or null when no account was connected. */
    val provider: AccountProvider?,
    /** Access was confirmed revoked at the provider. */
    val revoked: Boolean,
    /** The own sign-in was removed, but revoking server-side access is still pending. */
    val pending: Boolean,
) {
    /** The provider cannot be revoked by the app, so access revocation is the user's step. */
    val manual: Boolean get() = provider != null && !provider.revocable
}
