package com.dralevo.aparte.feature.meeting

/**
 * One speaker's share of the talking time.
 */
data class TalkShare(
    val label: String,
    /** The speaker's card colour index, if any. */
    val colorIndex: Int?,
    val microphone: Boolean,
    val ms: Long,
    val percent: Int,
)
