package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet

// Sheet that offers to fill the note from the transcript: a heading, the
// detail text and a "later" / "confirm" button row.
@Composable
fun FillNoteSheet(state: NoteAssistUiState, assistant: NoteAssistant) {
    TrackedSheet(ElementId.FILL_NOTE_FROM_TRANSCRIPT) {
        // The dismiss handler is a bound method reference wrapped in remember keyed on assistant,
        // so the same object is reused across recompositions and only replaced when assistant
        // changes.
        Sheet(
            NoteStrings.FILL_FROM_TRANSCRIPT_TITLE,
            remember(assistant) { assistant::dismissFillFromTranscript },
            modifier = Modifier.testTag("note-fill-sheet"),
        ) {
            Heading(NoteStrings.FILL_FROM_TRANSCRIPT_TITLE, Mac.type.headline)
            Label(
                NoteStrings.FILL_FROM_TRANSCRIPT_DETAIL,
                Mac.type.body,
                Mac.colors.secondaryLabel,
            )
            // spacedBy with Alignment.End keeps an 8dp gap between the buttons and packs them
            // against the trailing edge.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // "Later" calls the same dismissFillFromTranscript handler as closing the sheet.
                PushButton(
                    NoteStrings.FILL_FROM_TRANSCRIPT_LATER,
                    remember(assistant) { assistant::dismissFillFromTranscript },
                    elementId = ElementId.DISMISS,
                )
                // Confirm is the default button.
                PushButton(
                    NoteStrings.FILL_FROM_TRANSCRIPT_CONFIRM,
                    remember(assistant) { assistant::fillFromTranscript },
                    isDefault = true,
                    elementId = ElementId.FILL_NOTE_FROM_TRANSCRIPT,
                )
            }
        }
    }
}
