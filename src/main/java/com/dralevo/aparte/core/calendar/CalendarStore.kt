package com.dralevo.aparte.core.calendar

import kotlinx.coroutines.flow.Flow

/** The agenda as the rest of the app reads it. */
interface CalendarStore {
    /** One account's one calendar: what that calendar has in this range replaces what was stored for it. */
    suspend fun replace(accountUid: String, calendarId: String, fromMs: Long, toMs: Long, events: List<CalendarEvent>)

    suspend fun keepCalendars(accountUid: String, calendarIds: Set<String>, known: Set<String>)

    /** Forget what lies before [beforeMs]. */
    suspend fun prune(beforeMs: Long)

    suspend fun removeAccount(accountUid: String)

    suspend fun count(accountUid: String): Long

    /** The agenda between [fromMs] and [toMs], updated as it changes. */
    fun observe(fromMs: Long, toMs: Long): Flow<List<AgendaEvent>>
}
