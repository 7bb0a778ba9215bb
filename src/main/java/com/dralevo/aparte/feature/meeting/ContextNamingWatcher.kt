package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.core.session.RecordingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * Triggers [ContextNaming] when a session begins recording. The state stream
 * is injected.
 *
 * States outside Recording are dropped before dedup, so a state that briefly
 * transitions out of Recording and back to the same meeting does not re-fire
 * naming.
 */
class ContextNamingWatcher(
    private val states: Flow<RecordingState>,
    private val naming: ContextNaming,
    private val scope: CoroutineScope,
) {
    fun start(): Job =
        scope.launch {
            // Each distinct id starts naming in its own child job, so a slow run never delays the
            // next id and runs can overlap. An earlier id fires again once a different id came
            // between.
            states
                .mapNotNull { (it as? RecordingState.Recording)?.meetingId }
                .distinctUntilChanged()
                .collect { id ->
                    scope.launch { naming.run(id) }
                }
        }
}
