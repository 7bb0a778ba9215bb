package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

// Intro block of the notes assistant: title, hint text, and either a button leading to the
// providers or the list of suggestions for the current page kind.
@Composable
private fun Intro(
    state: NoteAssistUiState,
    assistant: NoteAssistant,
    kind: PageKind,
    onProviders: () -> Unit,
) {
    val c = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(text = NoteStrings.INTRO_NOTE_TITLE, style = Mac.type.headline, color = c.label)
        // This uses the same flag as the branch below, so the hint text always matches whether the
        // button or the suggestions are shown.
        Label(
            text = if (state.connected) NoteStrings.INTRO_NOTE else NoteStrings.NO_PROVIDER,
            style = Mac.type.callout.copy(lineHeight = 17.sp),
            color = c.secondaryLabel,
        )
        if (!state.connected) {
            // Tests can find the button by this tag, so renaming it breaks them.
            Box(Modifier.padding(top = 8.dp).testTag("note-no-provider")) {
                PushButton(
                    NoteStrings.GO_TO_PROVIDERS, onClick = onProviders,
                    element = ElementId.GO_TO_PROVIDERS,
                )
            }
        } else {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The visible label is also the text handed to assistant.suggest, so rewording a
                // suggestion changes what gets sent. If this kind has no suggestions, only the
                // padded, empty column is drawn.
                for (label in NoteStrings.suggestions(kind)) {
                    ChatSuggestion(
                        label, fill(),
                        element = ElementId.NOTE_SUGGESTION,
                        onClick = { assistant.suggest(label) },
                    )
                }
            }
        }
    }
}
