package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar

/** One account, its calendar color, and its calendars. */
data class CalendarAccount(
    val account: Account,
    val color: String,
    val calendars: List<AccountCalendar>,
) {
    /**
     * Both read through to account, so they always match it.
     */
    val uid: String get() = account.uid
    val label: String get() = account.label
}
