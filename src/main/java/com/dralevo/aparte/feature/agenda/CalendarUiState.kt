package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountState
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * State of the calendar screen. What this adds on top of the raw data is
 * presentation: which calendars are hidden, which column is shown alone, and
 * what today is.
 */
data class CalendarUiState(
    val available: Boolean = false,
    val open: Boolean = false,
    val view: CalendarView = CalendarView.WEEK,
    val dayMode: DayMode = DayMode.ACCOUNTS,
    val colors: ColorSource = ColorSource.CALENDAR,
    val panel: Boolean = true,
    val now: Long,
    val zone: TimeZone,
    val today: LocalDate,
    val window: ReadWindow,
    val period: CalendarPeriod,
    val accounts: List<CalendarAccount> = emptyList(),
    val items: List<CalendarItem> = emptyList(),
    val conflicts: List<CalendarConflict> = emptyList(),
    val allConflicts: List<CalendarConflict> = emptyList(),
    val busy: Map<String, Long> = emptyMap(),
    val hidden: Set<String> = emptySet(),
    /** The account uid the grid is showing alone, or null for everyone. */
    val only: String? = null,
    val selected: CalendarItem? = null,
    val canBack: Boolean = false,
    val canForward: Boolean = false,
    val offline: Boolean = false,
    val lastPassAt: Long? = null,
) {
    /** Accounts that need to be reconnected. */
    val reconnect: List<CalendarAccount>
        get() = accounts.filter { it.account.state == AccountState.RECONNECT }

    /**
     * The account columns actually drawn. Hiding all of an account's calendars
     * drops its column rather than leaving an empty one.
     */
    val columns: List<CalendarAccount>
        get() = accounts.filter { account ->
            (only == null || account.uid == only) &&
                account.calendars.any { CalendarVisibility.id(account.uid, it.remoteId) !in hidden }
        }

    /**
     * Returns the first account whose uid matches, or null when none does. Each call scans the
     * whole list, so calling it once per item costs the account count every time.
     */
    fun account(uid: String): CalendarAccount? = accounts.firstOrNull { it.uid == uid }

    /** The conflicts an event or instance is part of. */
    fun conflictsOf(key: String): List<CalendarConflict> =
        allConflicts.filter { it.involves(key) }

    /**
     * Builds the key with the same CalendarVisibility.id call that columns uses, so a calendar is
     * visible unless that key is in hidden, and an empty hidden set shows everything. The only
     * filter is not applied here.
     */
    fun visible(accountUid: String, remoteId: String): Boolean =
        CalendarVisibility.id(accountUid, remoteId) !in hidden
}
