package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.Flow

/**
 * Mirrors the hidden set into the presenter and, once the library has loaded,
 * re-applies the current meetings.
 */
suspend fun collectHiddenNotes(hidden: Flow<Set<MeetingId>>, presenter: LibraryPresenter) {
    hidden.collect { ready ->
        presenter.apply {
            inNotes = ready
            // Until the library has loaded, only the set is kept; nothing is re-applied yet.
            if (_state.value.loaded) apply(meetings)
        }
    }
}
