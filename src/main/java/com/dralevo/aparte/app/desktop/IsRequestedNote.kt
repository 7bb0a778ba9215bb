package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.library.PanelRequest
import com.dralevo.aparte.feature.meeting.NotesUiState

/** The notes state is keyed to the request's meeting. */
internal fun isRequestedNote(notes: NotesUiState, request: PanelRequest): Boolean =
    notes.meetingId == request.meetingId
