package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.State
import com.dralevo.aparte.feature.library.LibraryUiState

/** Adds the `library` startup mark once the library has loaded. */
internal suspend fun recordLibraryMark(marks: MutableList<Pair<String, Long>>, libraryState: State<LibraryUiState>) {
    // Nothing is recorded until loaded, and each call while loaded appends another mark.
    if (libraryState.value.loaded) marks += "library" to StartupReport.uptimeMs()
}
