package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryUiState

/**
 * Closes the calendar once the library has a selected meeting or an open page.
 */
internal fun closeCalendarPresenter(
    calendar: CalendarPresenter?,
    libraryState: State<LibraryUiState>,
) {
    // Either a selection or an open page is enough. With no calendar presenter nothing happens.
    if (libraryState.value.selected != null || libraryState.value.page != null)
        calendar?.close()
}
