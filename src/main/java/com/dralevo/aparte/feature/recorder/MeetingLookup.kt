package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId

/** A meeting lookup that resolves nothing: every id maps to null. */
internal class MeetingLookup {
    /**
     * Always returns null, so callers must treat every meeting as not found.
     */
    suspend operator fun invoke(
        meetingId: MeetingId
    ): Meeting? = null
}
