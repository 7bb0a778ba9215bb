package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Motion
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.floatingPanel
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.StatusText

/** Default width of the assistant dock at the trailing edge. */
internal val NoteAssistantWidth = 340.dp

/**
 * The note assistant as a pane beside the page: header, an optional notice,
 * the conversation and, when connected, the composer with its model row.
 */
@Composable
internal fun NoteAssistantPanel(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
    kind: PageKind,
    onCite: (FoundSource) -> Unit,
    onProviders: () -> Unit,
    modifier: Modifier = Modifier,
    /** Whether attaching is offered at all; still gated by the state. */
    canAttach: Boolean = true,
    /** Panel width. */
    width: Dp = NoteAssistantWidth,
    /** Notice shown while [AssistScope.NOTE] is the scope. */
    notice: String? = null,
    /** Copy handler for suggestions. */
    onCopy: (String) -> Unit = ::copyToClipboard,
) {
    val c = Mac.colors
    // Set by the drop target's onDropping callback and drives the outline below.
    var hovering by remember { mutableStateOf(false) }
    // Collected here so the thread recomposes when the assistant's note state changes.
    val noteState by assistant.noteState.collectAsState()
    Column(
        modifier = modifier
            .testTag("note-panel")
            .accessibilityGroup(NoteStrings.ASSISTANT)
            .width(width)
            .fillMaxHeight()
            .floatingPanel(PanelInsets.End)
            .dropTarget(
                onDropping = { hovering = it },
                onDrop = { transfer, _ -> assistant.drop(transfer) },
            )
            // Outline the pane while a drag hovers it.
            .then(
                if (hovering) Modifier.border(2.dp, c.accent.copy(alpha = 0.7f))
                else Modifier,
            ),
    ) {
        Header(state, assistant)
        // A non-null notice stays hidden unless the scope is NOTE.
        if (notice != null && state.scope == AssistScope.NOTE) {
            StatusText(
                StatusKind.WARNING,
                notice,
                Mac.type.caption,
                Modifier
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("note-assistant-locked-notice"),
            )
            HorizontalDivider()
        }
        val list = rememberLazyListState()
        val reduce = Mac.accessibility.reduceMotion
        // Keyed on entry count, busy flag and scope, so the scroll also reruns when only busy or
        // scope changes, even with no new entry.
        LaunchedEffect(state.entries.size, state.busy, state.scope) {
            // Keep the newest entry in view as the thread grows.
            if (state.entries.isNotEmpty()) {
                // Index is entries.size, one past the last entry's index: with 3 entries it
                // targets index 3. Reduced motion is passed on so the scroll can skip animation.
                Motion.scrollToItem(list, state.entries.size, reduce)
            }
        }
        // Weight 1 gives the list all height left after the header, notice and composer, which
        // keep their natural size.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("note-chat")
                .accessibilityList(NoteStrings.CHAT),
            state = list,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            noteThread(state, assistant, kind, onProviders, noteState, onCite, onCopy)
        }
        // Read-only wins over connected: an archived note shows only this notice, never the
        // composer. When neither holds, no input area is shown.
        if (state.readOnly) {
            HorizontalDivider()
            Label(
                NoteStrings.ARCHIVE_NOTICE,
                Mac.type.caption.copy(lineHeight = 15.sp),
                c.secondaryLabel,
                Modifier
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .testTag("note-assistant-archive-notice"),
            )
        } else if (state.connected) {
            // The caller's canAttach can only narrow attaching; it never enables it when the state
            // says no.
            ChatComposer(
                state.input,
                state.attached,
                canAttach && state.canAttach,
                state.canSend,
                state.busy,
                NoteStrings.PLACEHOLDER_NOTE,
                assistant,
                ElementId.SEND_NOTE_REQUEST,
                ElementId.STOP_NOTE_REQUEST,
            )
            ChatModelRow(
                state.models,
                state.model,
                assistant::choose,
                ElementId.CHOOSE_NOTE_MODEL,
            )
        }
    }
}
