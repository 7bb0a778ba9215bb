package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountType

/**
 * Only name is bilingual; uid and email are identical in both languages.
 */
data class FakeAccount(
    val uid: String,
    val provider: AccountProvider,
    val email: String,
    val name: Bi,
    val type: AccountType,
    val calendars: List<FakeCalendar>,
)
