package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountType

/**
 * What to say once an account has been disconnected, held until the person
 * acknowledges it.
 *
 * [pending] marks a disconnect that has not yet finished at the provider;
 * [type] is carried so the notice can name the account on its own.
 */
data class DisconnectNotice(
    val provider: AccountProvider,
    val type: AccountType?,
    val pending: Boolean,
)
