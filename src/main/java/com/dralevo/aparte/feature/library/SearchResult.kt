package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId

/// Um resultado da busca da biblioteca: a reunião, o segmento (opcional), o título, a hora e o trecho (opcional).
data class SearchResult(
    val meetingId: MeetingId,
    val segmentId: Long?,
    val title: String,
    val time: String,
    val snippet: String?,
)
