package com.dralevo.aparte.core.session

import kotlin.ranges.IntRange

/**
 * Corrects what was recorded, addressed by sentence. Both operations do nothing
 * unless an implementation overrides them.
 */
interface TranscriptEdits {
    // One sentence's text becomes new text. The span, when given, is the range that was
    // corrected; the model names what produced the text, if anything did.
    suspend fun editSentence(segmentId: Long, span: IntRange?, text: String, model: String? = null) {}

    // One sentence goes back to what it was before it was edited.
    suspend fun restoreSentence(segmentId: Long) {}
}
