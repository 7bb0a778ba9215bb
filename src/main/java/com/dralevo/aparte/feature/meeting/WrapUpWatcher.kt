package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.MeetingWrapUp
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.endedMeetings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Watches the [RecordingState] flow and, for each meeting that ends ([endedMeetings]),
 * runs its wrap-up.
 */
public class WrapUpWatcher(
    private val states: Flow<RecordingState>,
    private val wrapUp: MeetingWrapUp,
    private val scope: CoroutineScope,
) {
    /** Starts watching. The caller receives the [Job] and cancels it as needed. */
    public fun start(): Job = scope.launch {
        // Wrap-ups are launched on scope, not as children of the returned Job, so cancelling that
        // Job stops watching but lets running wrap-ups finish.
        states.endedMeetings().collect { meetingId ->
            // Detached so watching continues while a wrap-up runs.
            scope.launch { wrapUp.run(meetingId) }
        }
    }
}
