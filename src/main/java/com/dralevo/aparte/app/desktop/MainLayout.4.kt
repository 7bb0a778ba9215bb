package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPane
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.library.PageRow
import com.dralevo.aparte.feature.notes.GeneralChatRow
import com.dralevo.aparte.feature.notes.GeneralChatUiState
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.pageLockMenu

/** Lock menu entries for a library row; empty when no note presenter is available. */
private fun pageLockMenuFor(
    note: NotePresenter?,
    noteLock: NoteLockState,
    library: LibraryPresenter,
    row: PageRow,
) = note?.let { pageLockMenu(row.id, row.locked, noteLock, library::refreshPage, it) } ?: emptyList()

@Composable
private fun libraryColumnContent(
    library: LibraryPresenter,
    column: ColumnScope,
    searchFocus: FocusRequester,
    agenda: @Composable () -> Unit,
    chatState: GeneralChatUiState?,
    libraryState: State<LibraryUiState>,
    showChat: Boolean,
    calendar: CalendarPresenter?,
) = with(column) {
    // Reading the state value here makes this column recompose whenever the library state changes.
    val lib = libraryState.value
    // No chat pane is passed while chat state is null.
    LibraryPane(
        state = lib,
        presenter = library,
        modifier = Modifier.weight(1f).fillMaxWidth(),
        searchFocusRequester = searchFocus,
        pinButton = agenda,
        chatPane = chatState?.let { s ->
            {
                // Keyed on both presenters, so the same close lambda survives recomposition and is
                // rebuilt only when the calendar or library presenter changes.
                val close = remember(calendar, library) {
                    {
                        // Calendar is optional and is closed before the library; a null calendar
                        // just skips this step.
                        calendar?.close()
                        library.close()
                    }
                }
                GeneralChatRow(
                    open = showChat,
                    questions = s.questions,
                    onClose = close,
                )
            }
        },
    )
}
