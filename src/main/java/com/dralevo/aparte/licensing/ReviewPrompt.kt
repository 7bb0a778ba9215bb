/*
 * Counts review-worthy moments per kind in a key-value memory, with a mutex making each
 * read-modify-write atomic, and asks for a review once any kind reaches the threshold.
 */
package com.dralevo.aparte.licensing

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReviewPrompt(
    private val memory: ReviewMemory,
    private val requester: ReviewRequester,
    private val threshold: Int = THRESHOLD,
) {
    private val lock = Mutex()

    suspend fun record(moment: ReviewMoment): Boolean =
        lock.withLock {
            // Missing, non-numeric or negative stored values count as 0, so with threshold 3 a
            // stored "2" becomes 3 and triggers.
            val count = (memory.read(moment.key)?.toIntOrNull() ?: 0).coerceAtLeast(0) + 1
            if (count >= threshold) {
                // Every kind's count is cleared, not just this one, and a throwing requester is
                // ignored, so true is still returned.
                ReviewMoment.entries.forEach { memory.write(it.key, null) }
                runCatching { requester.request() }
                true
            } else {
                memory.write(moment.key, count.toString())
                false
            }
        }

    suspend fun counts(): Map<ReviewMoment, Int> =
        lock.withLock { ReviewMoment.entries.associateWith { memory.read(it.key)?.toIntOrNull() ?: 0 } }

    companion object {
        const val THRESHOLD = 3
    }
}
