package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.library.PanelRequestKind
import com.dralevo.aparte.feature.meeting.NotesPresenter
import kotlinx.coroutines.flow.first

/**
 * Handles a pending panel request from the library: reveal the notes panel, wait until the
 * notes state is on the requested meeting, apply the request (a new note or the context
 * editor) and then acknowledge it to the library.
 */
internal suspend fun openNotesPanel(
    notes: NotesPresenter?,
    window: MainWindowState,
    library: LibraryPresenter,
    libraryState: State<LibraryUiState>,
) {
    // Without a request or a notes presenter, the panel is not revealed and the request is not
    // acknowledged.
    val request = libraryState.value.panel ?: return
    val presenter = notes ?: return
    window.panel = SidePanel.NOTES
    // Suspends until the notes state is on the request's meeting, so the action never lands on
    // another meeting.
    presenter.state.first { isRequestedNote(it, request) }
    when (request.kind) {
        PanelRequestKind.NOTE -> presenter.startNew()
        PanelRequestKind.CONTEXT -> presenter.editContext()
    }
    // Acknowledged only after the request is applied. If the wait is cancelled, it is never
    // acknowledged.
    library.panelShown(request.request)
}
