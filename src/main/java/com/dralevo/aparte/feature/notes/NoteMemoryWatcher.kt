package com.dralevo.aparte.feature.notes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches editing and tells the memory, once, what changed.
 *
 * Edits gather for [quietMs], and the learner compares against the text at the *start* of the
 * burst, not the step before it.
 */
class NoteMemoryWatcher(
    private val scope: CoroutineScope,
    private val quietMs: Long = QUIET_MS,
    private val learn: suspend (pageId: Long, before: String) -> Unit,
) {
    /** The text each page held before the first edit of the current burst. */
    private val baseline = mutableMapOf<Long, String>()
    private val waiting = mutableMapOf<Long, Job>()

    /** [before] is the text the page held before its latest edit. */
    fun edited(pageId: Long, before: String) {
        // getOrPut keeps the first before of a burst; later edits never overwrite it.
        baseline.getOrPut(pageId) { before }
        // Cancelling restarts the quiet timer, so learn runs once per burst.
        waiting.remove(pageId)?.cancel()
        waiting[pageId] = scope.launch {
            delay(quietMs)
            waiting.remove(pageId)
            // Removing the baseline first makes the next edit begin a new burst.
            learn(pageId, baseline.remove(pageId) ?: return@launch)
        }
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms, five minutes.
         */
        const val QUIET_MS = 5 * 60 * 1000L
    }
}
