package com.dralevo.aparte.core.session

/**
 * One part of the live transcript.
 */
data class LivePart(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val speakerId: Long? = null,
    val segmentId: Long? = null,
    /** Text before correction, if it was corrected. */
    val original: String? = null,
    val editedModel: String? = null,
)
