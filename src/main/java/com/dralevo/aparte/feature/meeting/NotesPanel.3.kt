package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

// Context row of the notes panel: its title, the expandable text, and the
// edit and add controls.
@Composable
private fun ContextSection(state: NotesUiState, presenter: NotesPresenter) {
    val c = Mac.colors
    Column(
        modifier = Modifier
            .testTag("notes-context")
            .accessibilityGroup(NotesStrings.CONTEXT)
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(
            NotesStrings.CONTEXT,
            Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            c.secondaryLabel,
            Modifier.semantics { heading() },
            1,
        )
        val context = state.context
        if (state.editingContext) {
            // The editor takes precedence over every display branch; a missing context opens it
            // empty.
            ContextEditor(context ?: "", presenter)
        } else if (context != null) {
            // Keyed on the meeting, so switching meetings collapses the text again, while editing
            // the same meeting's context keeps the current state.
            var expanded by remember(state.meetingId) { mutableStateOf(false) }
            // Keyed on the text so an edited context starts as not cut off until its next
            // collapsed layout reports otherwise.
            var overflows by remember(context) { mutableStateOf(false) }
            BasicText(
                context,
                style = Mac.type.callout.copy(color = c.label),
                // Remember whether the collapsed text was cut off, so More/Less is only offered when needed.
                onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
                overflow = TextOverflow.Ellipsis,
                maxLines = if (expanded) Int.MAX_VALUE else 4,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // When context changes while expanded, overflows resets to false and is not
                // re-measured until collapsed, so expanded alone must keep Less reachable.
                if (overflows || expanded) {
                    PushButton(
                        if (expanded) NotesStrings.LESS else NotesStrings.MORE,
                        { expanded = !expanded },
                        elementId = ElementId.EXPAND_CONTEXT,
                    )
                }
                if (state.contextEditable) {
                    PushButton(
                        NotesStrings.EDIT,
                        presenter::editContext,
                        elementId = ElementId.EDIT_CONTEXT,
                    )
                }
            }
        } else if (state.contextEditable) {
            PushButton(
                NotesStrings.CONTEXT_ADD,
                presenter::editContext,
                elementId = ElementId.ADD_CONTEXT,
            )
        } else {
            Label(NotesStrings.CONTEXT_NONE, Mac.type.callout, c.secondaryLabel)
        }
        // The locked caption appears under whichever branch rendered above, including alongside
        // the text itself.
        if (!state.contextEditable && !state.editingContext) {
            Label(NotesStrings.CONTEXT_LOCKED, Mac.type.caption, c.tertiaryLabel)
        }
    }
}
