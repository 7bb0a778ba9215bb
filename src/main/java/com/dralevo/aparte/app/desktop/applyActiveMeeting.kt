/*
 * Syncs the library with the current active meeting. A null active id is passed through as it is.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.library.LibraryPresenter

/**
 * Passes the active meeting to the library, together with whether there is no
 * live window.
 */
fun applyActiveMeeting(library: LibraryPresenter, active: MeetingId?, liveWindow: ((MeetingId) -> Unit)?) {
    // The callback is never called here, and only whether it is present matters.
    library.setActive(active, liveWindow == null)
}
