package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.licensing.ReviewMoment
import com.dralevo.aparte.licensing.ReviewPrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * Watches app usage and records the review milestones:
 *
 *  - OPEN: one launch, recorded after [openDelayMs].
 *  - TRANSCRIPT: a capture that reached Done, once per meeting id in a row.
 *
 * It records, never gates. [noted] records a NOTE marker.
 */
class ReviewWatcher(
    private val prompt: ReviewPrompt,
    private val states: Flow<RecordingState>,
    private val scope: CoroutineScope,
    /** Delay after start before the open is recorded. */
    private val openDelayMs: Long = OPEN_DELAY_MS,
) {
    fun start(): Job = scope.launch {
        // A child job, so the delay never stalls collection; cancelling start's Job within the
        // delay skips OPEN.
        launch {
            delay(openDelayMs)
            prompt.record(ReviewMoment.OPEN)
        }
        // Non-Done states drop out before the distinct check, so Done(A), a new recording, then
        // Done(A) records once.
        states
            .mapNotNull { (it as? RecordingState.Done)?.meetingId }
            .distinctUntilChanged()
            .collect { prompt.record(ReviewMoment.TRANSCRIPT) }
    }

    /** A note was settled. */
    fun noted() {
        // Runs outside start's Job, so cancelling that Job never stops notes.
        scope.launch { prompt.record(ReviewMoment.NOTE) }
    }

    companion object {
        const val OPEN_DELAY_MS = 3000L
    }
}
