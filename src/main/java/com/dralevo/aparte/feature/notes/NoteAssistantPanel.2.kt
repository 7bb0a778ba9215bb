package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.clickTracker

// Top row of the note assistant panel: the assistant label, the scope selector and
// the clear-chat button.
@Composable
private fun Header(state: NoteAssistUiState, assistant: NoteAssistant) {
    val c = Mac.colors
    val track = clickTracker(ElementId.SET_ASSISTANT_SCOPE)
    // The top padding sits outside the 32dp height, so the row takes 42dp and its children centre
    // in the lower 32dp band.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .height(32.dp)
            .padding(start = 16.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the leftover width, pushing the selector and clear button to
        // the end.
        Label(
            NoteStrings.ASSISTANT,
            Mac.type.headline,
            c.label,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .semantics {
                    contentDescription = NoteStrings.ASSISTANT
                    // Marks the label as a heading so screen readers can jump to the panel.
                    heading()
                },
        )
        // The agent scope: this note vs every note.
        if (state.archive || state.readOnly) {
            // The onSelect lambda is rebuilt whenever state, track or assistant changes.
            SegmentedControl(
                options = listOf(NoteStrings.THIS_NOTE, NoteStrings.EVERYTHING),
                selectedIndex = state.scope.ordinal,
                onSelect = remember(state, track, assistant) {
                    { index ->
                        track()
                        // The index maps straight onto NoteScope.entries, so the options list must
                        // stay in the enum's declaration order, matching selectedIndex from
                        // ordinal.
                        assistant.askScope(NoteScope.entries[index])
                    }
                },
                modifier = Modifier.testTag("note-scope").accessibilityGroup(NoteStrings.SCOPE),
            )
        }
        // Clear the conversation; disabled until there is something to clear.
        ToolbarButton(
            glyph = Glyph.TRASH,
            label = NoteStrings.CLEAR_CHAT,
            onClick = remember(assistant) { assistant::askClear },
            modifier = Modifier.testTag("note-clear-chat"),
            enabled = state.canClear,
            tooltip = NoteStrings.CLEAR_CHAT,
            trackId = ElementId.ASK_CLEAR_NOTE_CHAT,
            iconSize = 15.dp,
        )
    }
}
