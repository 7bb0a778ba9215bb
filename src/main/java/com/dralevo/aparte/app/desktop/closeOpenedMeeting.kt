/*
 * Hands the meeting opened in the library over to the live window when it is also the active
 * meeting, reading the library state once.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryUiState

/**
 * When the active meeting is the one opened in the library and a live window is
 * available, shows the meeting in the live window and closes it in the library.
 */
fun closeOpenedMeeting(liveWindow: ((MeetingId) -> Unit)?, active: MeetingId?, library: LibraryPresenter, libraryState: State<LibraryUiState>) {
    // All three checks must pass. A missing live window, no active id, or a different or missing
    // opened meeting leaves both sides unchanged.
    if (liveWindow != null && active != null && libraryState.value.opened?.meetingId == active) {
        liveWindow(active)
        // This runs after the live window has received the id, so the library closes only once the
        // meeting is shown there.
        library.close()
    }
}
