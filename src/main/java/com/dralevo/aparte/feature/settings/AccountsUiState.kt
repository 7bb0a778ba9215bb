package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.accounts.AccountProvider

/**
 * Everything the Accounts section renders.
 */
data class AccountsUiState(
    val supported: Boolean = false,

    /** The providers that can be connected. */
    val available: Set<AccountProvider> = emptySet(),

    val accounts: List<Account> = emptyList(),
    val calendars: Map<String, List<AccountCalendar>> = emptyMap(),

    /** Sources with an import in flight. */
    val syncing: Set<String> = emptySet(),

    val lastPassAt: Long? = null,

    val offline: Boolean = false,

    val connect: ConnectFlow? = null,
    val disconnecting: Account? = null,

    /** The account whose nickname is being edited, or null. */
    val naming: Account? = null,

    /** What the last disconnect did. */
    val notice: DisconnectNotice? = null,

    val highlighted: String? = null,
) {
    /** Number of selected calendars for the account with this uid. */
    fun selected(uid: String) = calendars[uid].orEmpty().count { it.selected }
}
