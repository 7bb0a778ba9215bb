package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Arranges events into "Now" and "Today". The day is defined by two
 * local-midnight boundaries.
 */
internal object Agenda {
    const val LIMIT = 6

    /**
     * Midnight is computed per date, so a day with a DST change spans 23 or 25 hours, not a fixed
     * 24.
     */
    fun days(now: Long, zone: TimeZone): AgendaDays {
        val today = Instant.fromEpochMilliseconds(now).toLocalDateTime(zone).date
        val tomorrow = today.plus(1, DateTimeUnit.DAY)
        return AgendaDays(
            today.atStartOfDayIn(zone).toEpochMilliseconds(),
            tomorrow.atStartOfDayIn(zone).toEpochMilliseconds(),
        )
    }

    /**
     * A timed event in progress lands in "Now"; one that already ended drops out
     * rather than lingering. All-day events belong to today even though they have
     * not "started" in the instant sense.
     */
    fun rows(events: List<AgendaEvent>, now: Long, days: AgendaDays): List<AgendaRow> {
        // False sorts before true, so all-day events come first; title breaks ties in start time.
        val order =
            compareBy<AgendaEvent>(
                { !it.event.allDay },
                { it.event.startsAt },
                { it.event.title },
            )
        // An event ending exactly at now counts as over.
        val live = events.filter { !it.event.allDay && it.event.startsAt <= now && it.event.endsAt > now }
        // todayStart is not checked, so an all-day event that began earlier but still ends after
        // now stays here.
        val today =
            events.filter { it !in live && it.event.endsAt > now && it.event.startsAt < days.tomorrowStart }
        return live.sortedWith(order).map { AgendaRow(AgendaPart.NOW, it) } +
            today.sortedWith(order).map { AgendaRow(AgendaPart.TODAY, it) }
    }
}
