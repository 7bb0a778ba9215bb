package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.feature.library.LibraryUiState

/** Marks the note assistant as open while the library reports an opening in progress. */
internal fun markNoteAssistantOpening(window: MainWindowState, libraryState: State<LibraryUiState>) {
    // Only ever sets the flag. A zero count leaves it as it was and never clears it.
    if (libraryState.value.opening > 0) window.noteAssistant = true
}
