package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId

/** A summary of one meeting: its header details and its last lines. */
data class EmbedInfo(
    val id: MeetingId,
    val title: String,
    val durationMs: Long?,
    val people: Int?,
    val lines: Int,
    val last: List<EmbedLine>,
)
