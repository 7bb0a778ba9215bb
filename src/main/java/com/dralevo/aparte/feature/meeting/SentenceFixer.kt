package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.SentenceFixResult

/**
 * Fixes one transcript sentence with AI.
 */
interface SentenceFixer {
    /**
     * Suspends until the fix completes, returning a suggestion, no change or a failure.
     */
    suspend fun fix(segmentId: Long, sentence: String): SentenceFixResult
}
