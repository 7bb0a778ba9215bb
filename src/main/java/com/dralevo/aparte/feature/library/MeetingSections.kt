package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.model.Meeting
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil

/**
 * Sorts meetings newest-first and splits them into date-labelled [MeetingSection]s.
 * Anchored to the local calendar so "Today" / "Yesterday" / "This Week" and older
 * months are read off the given zone's midnight, not a UTC one.
 */
public object MeetingSections {

    private const val WEEK_DAYS = 7

    /**
     * @param nowEpochMs the current instant, in the same clock as [Meeting.startedAtEpochMs].
     * @param timeZone the zone day boundaries are taken in.
     */
    public fun group(
        meetings: List<Meeting>,
        nowEpochMs: Long,
        timeZone: TimeZone,
    ): List<MeetingSection> {
        val today = MeetingTime.local(nowEpochMs, timeZone).date
        // Sorting before groupBy matters: groupBy keeps first-seen key order, so sections and the
        // meetings within them both come out newest first.
        return meetings
            .sortedByDescending { it.startedAtEpochMs }
            .groupBy { label(MeetingTime.local(it.startedAtEpochMs, timeZone).date, today) }
            .map { (title, group) -> MeetingSection(title, group) }
    }

    /** The section title for a meeting date: Today / Yesterday / This Week / month. */
    public fun label(day: LocalDate, today: LocalDate): String {
        // Positive when day is earlier. For example, day March 3 and today March 5 gives 2, which
        // is labelled This Week.
        val daysAgo = day.daysUntil(today)
        return when {
            // Dates after today also count as Today.
            daysAgo <= 0 -> LibraryStrings.TODAY
            daysAgo == 1 -> LibraryStrings.YESTERDAY
            daysAgo < WEEK_DAYS -> LibraryStrings.THIS_WEEK
            else -> LibraryStrings.month(day.month.ordinal + 1, day.year.takeIf { it != today.year })
        }
    }
}
