package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/** Insert payload for a note. */
data class NewNote(
    val meetingId: MeetingId,
    val text: String,
    val anchorMs: Long? = null,
    val segmentId: Long? = null,
    val quote: String? = null,
)
