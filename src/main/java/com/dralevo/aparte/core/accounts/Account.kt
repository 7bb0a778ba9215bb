package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.secrets.SecretRef

/**
 * A linked account.
 *
 * @property nickname a user-set label that replaces the address wherever this
 * account is identified. null/blank falls back to [email].
 */
data class Account(
    val uid: String,
    val provider: AccountProvider,
    val subject: String,
    val email: String,
    val displayName: String? = null,
    val tenant: String? = null,
    val type: AccountType? = null,
    val scopes: Set<String> = emptySet(),
    val state: AccountState = AccountState.ACTIVE,
    val secretRef: SecretRef = SecretRef("account-$uid"),
    val consentAt: Long = 0L,
    val createdAt: Long = 0L,
    val syncedAt: Long? = null,
    val error: String? = null,
    val nickname: String? = null,
) {
    /** The label shown wherever this account is identified: the trimmed
     * nickname when set, else [email]. */
    val label: String get() = nickname?.trim()?.takeIf { it.isNotEmpty() } ?: email
}
