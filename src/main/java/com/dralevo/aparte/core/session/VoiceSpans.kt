package com.dralevo.aparte.core.session

/**
 * One voice: the spans where it spoke, and optionally an [anchor]
 * embedding for it.
 */
class VoiceSpans(
    val spans: List<LongRange>,
    val anchor: FloatArray? = null,
)
