package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.feature.recorder.RecorderAnnouncements
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps the desktop windows in step with the recorder state: state decides what each window shows.
 */
internal class AppCoordinator(
    private val recorder: StateFlow<RecorderUiState>,
    // The meeting the user is currently on, or null when there is none.
    private val activeMeeting: Flow<MeetingId?>,
    private val windows: AppWindows,
    private val barPreferences: StateFlow<BarPreferences>,
    private val follow: (MeetingId?, Boolean) -> Unit,
    private val announce: (String) -> Unit,
) {
    fun start(scope: CoroutineScope) {
        // Recording chrome follows whether the recorder is live. The bar is shown only while the
        // user keeps it on and no note is open.
        scope.launch {
            // Only flips of live reach the windows; a bar preference or note change while live
            // does not re-call recording.
            recorder.map { it.phase != RecorderPhase.IDLE }
                .distinctUntilChanged()
                .collect { live -> windows.recording(live, barPreferences.value.show && !recorder.value.inNote) }
        }
        // When the recorder stops on its own, alert through the bar, but never while a note is open.
        scope.launch {
            // Alerts once as autoStop turns non-null; a new autoStop while still non-null, or its
            // clearing, alerts nothing.
            recorder.map { it.autoStop != null }
                .distinctUntilChanged()
                .collect { alert -> if (alert && !recorder.value.inNote) windows.alertBar(barPreferences.value.show) }
        }
        // Opens or closes the transcript window as the recorder state changes, and announces
        // recording changes.
        scope.launch {
            // The collect below first receives this same value, so the first comparison is of a
            // state with itself.
            var previous = recorder.value
            recorder.collect { current ->
                when (TranscriptFollow.change(previous, current)) {
                    TranscriptChange.OPEN -> windows.openTranscript(meetingId = null)
                    TranscriptChange.CLOSE -> windows.closeTranscript()
                    null -> Unit
                }
                // Announce only when the recorder reports a change worth saying.
                RecorderAnnouncements.of(previous, current)?.let(announce)
                // Updated only after both checks, so the transcript change and the announcement
                // judge the same pair of states.
                previous = current
            }
        }
        // The transcript window follows the active meeting.
        scope.launch {
            // Null is passed on too, when there is no active meeting.
            activeMeeting.distinctUntilChanged().collect { windows.followTranscript(it) }
        }
        // Reports the note the transcript window shows (falling back to the active meeting) and
        // whether that note is the active one.
        scope.launch {
            // combine waits for both flows to emit, so follow is first called once activeMeeting
            // has a value.
            combine(windows.transcript, activeMeeting.distinctUntilChanged()) { visibility, active ->
                (visibility.shown ?: active) to active
            }.distinctUntilChanged().collect { (noteOnScreen, active) ->
                follow(noteOnScreen, noteOnScreen != null && noteOnScreen == active)
            }
        }
    }
}
