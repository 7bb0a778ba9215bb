package com.dralevo.aparte.feature.meeting

/** A request to land on a segment, nonce'd so a repeat focuses again. */
data class MeetingFocus(val segmentId: Long?, val request: Long)
