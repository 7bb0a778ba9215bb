package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.AccountProvider

// Which account and which calendar an event came from.
data class EventSource(
    val accountUid: String,
    val provider: AccountProvider,
    val calendarRemoteId: String,
    val calendarName: String,
    val color: String?,
)
