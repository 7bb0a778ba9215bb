package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountProvider

/**
 * State of connecting one account: [phase] moves through consent, waiting,
 * calendar selection or failure. [provider]/[reconnect] say what is being
 * connected.
 */
data class ConnectFlow(
    val provider: AccountProvider,
    val phase: ConnectPhase = ConnectPhase.CONSENT,
    val reconnect: Account? = null,
    val url: String? = null,
    val error: AccountError? = null,
    val account: Account? = null,
    val calendars: List<AccountCalendar> = emptyList(),
    val loading: Boolean = false,
    val adminUrl: String? = null,
    val clientId: String? = null,
    val copied: Boolean = false,
)
