package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.MemoryConflict
import com.dralevo.aparte.ai.skills.MemoryLearning
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecordingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * Wires memory learning to recording and meeting events.
 *
 * Watches the recording state for finished or interrupted meetings and
 * runs [MemoryLearning.run] for each distinct meeting id. Also merges
 * every incoming memory conflict, and after a meeting is named waits
 * a delay before calling [MemoryLearning.named].
 *
 * @param states Flow of recording state changes.
 * @param learning The memory learning service.
 * @param scope Coroutine scope for the watcher.
 * @param conflicts Optional flow of memory conflicts to merge.
 * @param namedDelayMs How long to wait after naming before passing the
 *   meeting on to learning. Default is 30 seconds.
 */
class MemoryWatcher(
    private val states: Flow<RecordingState>,
    private val learning: MemoryLearning,
    private val scope: CoroutineScope,
    private val conflicts: Flow<MemoryConflict> = emptyFlow(),
    private val namedDelayMs: Long = NAMED_DELAY_MS,
) {
    companion object {
        const val NAMED_DELAY_MS: Long = 30_000
    }

    private val naming: MutableMap<MeetingId, Job> = mutableMapOf()

    /**
     * Learning runs are launched in scope, not in this job, so cancelling the returned job stops
     * both collectors but leaves runs already started going.
     */
    fun start(): Job = scope.launch {
        launch { conflicts.collect { learning.merge(it) } }
        // Only consecutive repeats of an id are dropped; an id seen again after a different one
        // runs learning again.
        states
            .mapNotNull { state ->
                when (state) {
                    is RecordingState.Done -> state.meetingId
                    is RecordingState.Interrupted -> state.meetingId
                    else -> null
                }
            }
            .distinctUntilChanged()
            .collect { id ->
                scope.launch { learning.run(id) }
            }
    }

    fun prepSaved(meetingId: MeetingId) {
        scope.launch { learning.prepared(meetingId) }
    }

    fun named(meetingId: MeetingId) {
        // A repeated naming restarts the delay for that meeting
        naming.remove(meetingId)?.cancel()
        val job = scope.launch {
            // Cancelling during the delay ends the job before learning.named is reached.
            delay(namedDelayMs)
            // Drop the entry before calling learning, so a later naming of this meeting starts a
            // fresh delay instead of cancelling this call.
            naming.remove(meetingId)
            learning.named(meetingId)
        }
        naming[meetingId] = job
    }
}
