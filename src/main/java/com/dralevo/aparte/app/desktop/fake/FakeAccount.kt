/*
 * Holds one account's provider, email, bilingual display name, type and the calendars listed under
 * it.
 */
package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountType

data class FakeAccount(
    val id: String,
    val provider: AccountProvider,
    val email: String,
    val displayName: Bi,
    val type: AccountType,
    val calendars: List<FakeCalendar>,
)
