package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId

/** A meeting to open, with an optional segment. */
public data class OpenedMeeting(val meetingId: MeetingId, val segmentId: Long?, val request: Long)
