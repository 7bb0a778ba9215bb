package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId

internal class FinishNoneMatches(
    private val id: MeetingId,
) {
    /**
     * True when no meeting has this id, including for an empty list.
     */
    operator fun invoke(
        meetings: List<Meeting>,
    ): Boolean = meetings.none { it.id == id }
}
