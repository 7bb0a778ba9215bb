package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.feature.library.MeetingTitle
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.AutoAgentsButton
import com.dralevo.aparte.feature.meeting.AutoStatus
import com.dralevo.aparte.feature.meeting.PrepStrings
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderStatus
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.ResizeHandle

@Composable
private fun RowScope.ToolbarRowItems(
    recorder: RecorderPresenter,
    liveWindow: LiveWindow?,
    recorderState: State<RecorderUiState>,
    library: LibraryPresenter,
    shownRow: LibraryRow?,
    showLive: Boolean,
    viewerState: State<ViewerState>,
    auto: AutoAgents?,
    autoStatus: AutoStatus,
) {
    // Toolbar row: meeting title, recorder status, then the meeting actions.
    // The title carries the viewer's header detail only while that viewer shows this row
    // and the live view is not shown.
    val detail = viewerState.value.header?.detail
    MeetingTitle(
        shownRow,
        library,
        Modifier.weight(1f, fill = false),
        if (detail != null && !showLive && viewerState.value.meetingId == shownRow?.id) detail else null,
    )
    // The recorder status shows here only while there is no live window.
    if (liveWindow == null) {
        RecorderStatus(state = recorderState.value)
    }
    // A planned meeting shows "not started" in the secondary colour, with Cancel and Start.
    if (shownRow?.status == MeetingStatus.PLANNED) {
        Label(
            LibraryStrings.NOT_STARTED,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            maxLines = 1,
        )
        PushButton(
            PrepStrings.CANCEL,
            remember(library, shownRow) { { library.startCancel(shownRow.id) } },
            Modifier
                .testTag("toolbar-cancel-meeting")
                .semantics { contentDescription = PrepStrings.CANCEL_DESCRIPTION },
            elementId = ElementId.CANCEL_MEETING,
        )
        PushButton(
            PrepStrings.START,
            remember(recorder, shownRow) { { recorder.startPlanned(shownRow.id) } },
            Modifier.testTag("toolbar-start-transcription"),
            true,
            elementId = ElementId.START_TRANSCRIPTION,
        )
    }
    if (auto != null) {
        AutoAgentsButton(
            status = autoStatus,
            onClick = remember(auto) { auto::toggle },
        )
    }
}

/**
 * Resize handle at the end side of the side panel; dragging stores the new width in [sizes].
 */
@Composable
private fun SidePanelResizeHandle(sizes: PanelSizes, frame: PanelFrame) {
    ResizeHandle(
        current = frame.width,
        range = PanelRanges.SIDE_PANEL,
        anchoredAt = PanelSide.END,
        axis = PanelStrings.SIDE_PANEL,
        onCommit = remember(sizes) { { width -> sizes.sidePanel = width } },
        maxPx = frame.limit,
        elementId = ElementId.RESIZE_SIDE_PANEL,
    )
}
