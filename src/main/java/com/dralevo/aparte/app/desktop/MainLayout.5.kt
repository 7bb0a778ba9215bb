package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LocalPageActions
import com.dralevo.aparte.feature.library.PageRow
import com.dralevo.aparte.feature.notes.GeneralChatUiState
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar

/**
 * Sidebar column: a fixed control bar on top, then the library content with per-row page actions
 * in scope.
 */
@Composable
private fun MainSidebar(
    sidebarFull: Dp,
    titleBarInset: Dp,
    note: NotePresenter,
    noteLock: NoteLockState,
    library: LibraryPresenter,
    recorder: RecorderPresenter,
    liveWindow: (MeetingId) -> Unit,
    active: MeetingId,
    window: MainWindowState,
    recorderState: State<RecorderUiState>,
    searchFocus: FocusRequester,
    agenda: @Composable () -> Unit,
    chatState: GeneralChatUiState,
    libraryState: State<*>,
    showChat: Boolean,
    calendar: CalendarPresenter,
) {
    // Unbounded wrap plus requiredWidth keep the column at its full width even when the parent
    // offers less, aligned to the start rather than squeezed. The width is clamped at zero because
    // a negative width is not a valid constraint.
    Column(
        Modifier
            .wrapContentWidth(Alignment.Start, unbounded = true)
            .requiredWidth((sidebarFull - PanelInsets.Gap).coerceAtLeast(0.dp))
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed bar above the page list; its controls sit at the end.
        Row(
            Modifier
                .testTag("sidebar-bar")
                .accessibilityToolbar(MainLayoutStrings.RECORDING_BAR)
                .fillMaxWidth()
                .padding(top = SidebarBarTop)
                .height(SidebarBarHeight)
                .padding(start = (titleBarInset - PanelInsets.Gap).coerceAtLeast(0.dp), end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes all free space so the recorder, sidebar and new buttons sit at the end of the
            // bar.
            Spacer(Modifier.weight(1f))
            RecorderSlot(recorderState.value, recorder, liveWindow, active)
            SidebarButton(window)
            NewButton(recorder, library, compact = true)
        }
        // Per-row page actions, provided to the library list below.
        val pageActions = remember(note, noteLock, library) {
            { row: PageRow -> pageRowActions(note, noteLock, library, row) }
        }
        // pageActions is remembered on note, noteLock and library, so rows reading
        // LocalPageActions see a new lambda only when one of those changes.
        CompositionLocalProvider(LocalPageActions provides pageActions) {
            mainLayoutContent(library, searchFocus, agenda, chatState, libraryState, showChat, calendar)
        }
    }
}

/**
 * Stores the width as given, with no clamping.
 */
private fun setSidebarWidth(sizes: PanelSizes, width: Dp) {
    sizes.sidebar = width
}
