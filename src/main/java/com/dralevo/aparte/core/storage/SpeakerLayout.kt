package com.dralevo.aparte.core.storage

/**
 * The result of planning a meeting's speaker layout.
 *
 * @property speakers The planned speakers.
 * @property assignments The planned speaker assignments.
 */
data class SpeakerLayout(
    val speakers: List<PlannedSpeaker>,
    val assignments: Map<Long, Int>,
)
