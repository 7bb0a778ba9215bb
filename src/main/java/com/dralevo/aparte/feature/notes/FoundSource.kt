package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.model.MeetingId

/** Where a [Found] came from. */
sealed interface FoundSource {
    /** A line on a page: the page id plus the line number. */
    data class Line(val pageId: Long, val line: Int) : FoundSource

    /** A template, by its id. */
    data class Template(val id: String) : FoundSource

    /** A meeting moment: the meeting plus the transcript segment's id. */
    data class Moment(val meetingId: MeetingId, val segmentId: Long) : FoundSource
}
