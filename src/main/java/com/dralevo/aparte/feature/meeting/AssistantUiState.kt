package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingId

/**
 * The AI panel's state — cards plus the composer and the prep band.
 */
data class AssistantUiState(
    val meetingId: MeetingId? = null,
    val cards: List<AssistantCard> = emptyList(),
    val composer: ComposerState = ComposerState(),
    val prep: PrepUiState = PrepUiState(),
)
