package com.dralevo.aparte.core.accounts

/**
 * Port: records when a provider-backed account is used for an [AccountPurpose].
 */
fun interface AccountActivity {
    /**
     * Logs use of [account] for [purpose], with [detail] annotating the use
     * (e.g. "Contacts · 42 contacts").
     */
    suspend fun record(account: Account, purpose: AccountPurpose, detail: String)
}
