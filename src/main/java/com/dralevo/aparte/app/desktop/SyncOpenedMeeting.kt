package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.meeting.MeetingViewer

/**
 * When a live window is open and the opened row is the active meeting, the viewer is left
 * as it is. Otherwise show the opened meeting, or close the viewer when no row is open or
 * the opened row is the live meeting.
 */
internal fun syncOpenedMeeting(
    liveWindow: ((MeetingId) -> Unit)?,
    active: MeetingId?,
    live: MeetingId?,
    viewer: MeetingViewer,
    libraryState: State<LibraryUiState>,
) {
    val opened = libraryState.value.opened
    // Active is checked non-null first, so a null opened row never matches here and falls through
    // to close.
    if (liveWindow != null && active != null && opened?.meetingId == active) return
    // The live meeting is never opened in the viewer. Opening it closes the viewer instead.
    if (opened != null && opened.meetingId != live)
        viewer.open(opened.meetingId, opened.segmentId, opened.request) else viewer.close()
}
