package com.dralevo.aparte.core.audit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * Forgets cached audit results whose source (a meeting, a note, a folder)
 * no longer exists. Runs after the audit queue drains: every stored
 * source of a swept kind is re-checked, and whatever's gone is forgotten.
 */
class SourceSweeper(
    private val queue: AuditQueue,
    /**
     * Whether a source still exists; only a `false` answer makes the
     * sweeper forget the source.
     */
    private val exists: suspend (source: String) -> Boolean,
) {
    /**
     * Checks every swept source with [exists]; returns how many were
     * forgotten. A failing [exists] answers "keep"
     * ([Result.getOrDefault]).
     */
    suspend fun sweep(): Int {
        // Without a store nothing is flushed or checked, and the count is 0.
        val store = queue.store.value ?: return 0
        // Drain the queue before checking sources.
        queue.flush()
        var count = 0
        // The prefix filter comes first, so exists is called only for swept kinds.
        store.sources()
            .filter { source -> SWEPT.any { source.startsWith(it) } }
            .filter { runCatching { exists(it) }.getOrDefault(true) == false }
            .forEach { count += store.forgetSource(it, queue.settings.value) }
        return count
    }

    /**
     * Runs [sweep] whenever any of [changes] fires. Bursts collapse to one
     * sweep via the debounce, and one pass runs when collection starts.
     * A failing sweep is ignored.
     */
    @OptIn(FlowPreview::class)
    fun watch(scope: CoroutineScope, changes: List<Flow<*>>) {
        scope.launch {
            // With an empty changes list the merge completes at once, yet onStart still emits, so
            // exactly one sweep runs.
            merge(*changes.toTypedArray())
                .onStart { emit(Unit) }
                .debounce(DEBOUNCE_MS)
                .collect { runCatching { sweep() } }
        }
    }

    companion object {
        const val MEETING = "meeting:"
        const val NOTE = "note:"
        const val FOLDER = "folder:"

        /** Source prefixes the sweeper checks; sources of any other kind are kept. */
        private val SWEPT = listOf(MEETING, NOTE, FOLDER)

        /**
         * Debounce window: events 1.5 s apart keep postponing the sweep, which runs 2 s after the
         * last one.
         */
        private const val DEBOUNCE_MS = 2000L
    }
}
