package com.dralevo.aparte.app.desktop.prototype

import com.dralevo.aparte.feature.library.LibraryStrings

/**
 * Sorterer møtene i seksjonene listen tegner: ikke-startede øverst når plasseringen ber om det,
 * deretter én seksjon per mappe og til slutt møtene uten mappe etter dag.
 */
internal object PrototypeSections {
    @Suppress("LongMethod")
    fun of(
        meetings: List<ProtoMeeting>,
        groups: List<ProtoGroup>,
        placement: PlannedPlacement,
        query: String,
    ): List<ProtoSection> {
        // A blank query keeps every meeting; otherwise the trimmed query is matched anywhere in
        // the shown title, ignoring case.
        val shown = meetings.filter {
            query.isBlank() || it.shownTitle.contains(query.trim(), ignoreCase = true)
        }
        val plannedFirst = placement == PlannedPlacement.TOP
        val plannedRows = shown.filter { it.planned }
        // With TOP placement, planned meetings appear only in the not-started section. Otherwise
        // they stay among the folder and day rows.
        val timedRows = if (plannedFirst) shown.filterNot { it.planned } else shown
        // Fewer days ago sorts first, and within a day the time is sorted descending.
        val byDay = compareBy<ProtoMeeting> { it.day }.thenByDescending { it.time }
        val sections = mutableListOf<ProtoSection>()
        if (plannedFirst && plannedRows.isNotEmpty()) {
            sections += ProtoSection(PrototypeStrings.NOT_STARTED_SECTION, null, plannedRows)
        }
        // Every folder gets a section, even when no meeting matches, so the rows list can be
        // empty.
        groups.forEach { group ->
            sections += ProtoSection(
                null,
                group,
                timedRows.filter { it.groupId == group.id }.sortedWith(byDay),
            )
        }
        // Days ago ascend, so today comes first. Each day of 2 or more gets its own section, so
        // days 0, 1, 3 and 5 give Today, Yesterday, This week, This week.
        timedRows.filter { it.groupId == null }
            .groupBy { it.day }
            .toSortedMap()
            .forEach { (daysAgo, rows) ->
                sections += ProtoSection(day(daysAgo), null, rows.sortedWith(byDay))
            }
        return sections
    }

    /** Dagsetiketten for seksjonene som ikke er oppkalt etter mappen der møtet bor. */
    fun day(daysAgo: Int): String = when (daysAgo) {
        0 -> LibraryStrings.TODAY
        1 -> LibraryStrings.YESTERDAY
        else -> PrototypeStrings.THIS_WEEK
    }

    /** Statusteksten for en oppføring uten transkripsjon, markert eller umarkert. */
    fun planned(label: PlannedLabel, marked: Boolean): String {
        val text = if (label == PlannedLabel.NOT_STARTED) {
            PrototypeStrings.NOT_STARTED
        } else {
            PrototypeStrings.NO_TRANSCRIPT
        }
        // Only a marked entry gets the circle prefix.
        return if (marked) "\u25cb $text" else text
    }

    /** Detaljlinjen under tittelen; uten minutter blir linjen bare klokka. */
    fun detail(meeting: ProtoMeeting): String = if (meeting.planned) {
        PrototypeStrings.created(meeting.time)
    } else {
        meeting.minutes?.let { PrototypeStrings.detail(meeting.time, it) } ?: meeting.time
    }
}
