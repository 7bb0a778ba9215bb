package com.dralevo.aparte.feature.meeting

import kotlin.ranges.IntRange

/** One sentence being edited. */
data class SentenceDraft(
    /** LiveSentence.key. */
    val key: String,
    val segmentId: Long,
    /** Where in the segment. */
    val span: IntRange?,
    /** The sentence text. */
    val text: String,
    /** The AI model that suggested this text, if any. */
    val model: String? = null,
)
