package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.recorder.RecorderPhase

/**
 * The UI facts the menu bar's enabled/toggle state reads.
 */
data class AppMenuState(
    val phase: RecorderPhase = RecorderPhase.IDLE,
    val meeting: LibraryRow? = null,
    val onboarding: Boolean = false,
    val sidebarVisible: Boolean = true,
    val infoOpen: Boolean = false,
    val notesOpen: Boolean = false,
    val fullScreen: Boolean = false,
    val dev: Boolean = false,
    val fixedWidth: Boolean = false,
    val barVisible: Boolean = false,
    val calendarAvailable: Boolean = false,
    val calendarOpen: Boolean = false,
    val notePrintable: Boolean = false,
    val noteExportable: Boolean = false,
)
