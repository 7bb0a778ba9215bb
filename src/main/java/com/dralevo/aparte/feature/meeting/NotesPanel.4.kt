package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Button
import com.dralevo.aparte.ui.designsystem.ButtonKind
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ProgressRing
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

// Marks the prep label as a heading for accessibility.
private fun prepLabelSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = PrepStrings.PREP
    semantics.heading()
}

// -- Prep scrollbox -----------------------------------------------------------

@Composable
private fun PrepSection(
    state: NotesUiState,
    presenter: NotesPresenter,
    onLink: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    val m = Mac
    val c = m.colors
    val prompt = state.prep

    // The height cap comes before verticalScroll so long prep scrolls inside a bounded box instead
    // of growing the panel; padding after the scroll applies to the scrolled content.
    Column(
        modifier = Modifier
            .testTag("notes-prep")
            .accessibilityGroup(PrepStrings.PREP)
            .fillMaxWidth()
            .heightIn(max = PREP_MAX_HEIGHT)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(
            text = PrepStrings.PREP,
            style = m.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = c.secondaryLabel,
            modifier = Modifier.semantics { prepLabelSemantics(this) },
            1,
        )
        // Editing takes priority over rendered prep; with no prep and no edit the placeholder
        // shows.
        when {
            // Editing replaces the rendered prep with an editor seeded from the current text.
            state.editingPrep -> PrepEditor(initial = prompt ?: "", presenter = presenter)
            prompt != null ->
                PrepBlock(
                    text = prompt,
                    onReveal = onLink,
                    onCopy = onCopy,
                    rowContent = { prepBlockContent(state, presenter) },
                )
            else -> Label(
                text = PrepStrings.PREP_NONE,
                style = m.type.callout,
                color = c.secondaryLabel,
            )
        }
        Label(
            text = PrepStrings.PREP_HINT,
            style = m.type.caption,
            color = c.tertiaryLabel,
        )
    }
}

@Composable
private fun RowScope.prepBlockContent(
    state: NotesUiState,
    presenter: NotesPresenter,
) {
    // Weight 1 lets the timestamp take the spare width, pushing the button and ring to the
    // trailing edge.
    Label(
        text = timeFormatter.format(state.prepGeneratedAt),
        style = Mac.type.caption,
        color = Mac.colors.tertiaryLabel,
        modifier = Modifier.weight(1f),
    )
    // A load that is not streaming counts as a regeneration, so the button is disabled only then;
    // while streaming it stays enabled and no ring shows.
    val regenerating = state.isLoading && !state.isStreaming
    val finished = !regenerating
    Button(
        label = NoteStrings.COACH_REGENERATE,
        onClick = { presenter.regeneratePair(edge = false) },
        kind = ButtonKind.Subtle,
        enabled = finished,
        modifier = Modifier.testTag(TestTags.NOTES_PREP_GENERATE),
    )
    // The spacer is added only with the ring, so an idle button sits flush at the end.
    if (regenerating) {
        Spacer(Modifier.width(5.dp))
        ProgressRing(40f, Modifier.accessibilityGroup(NoteStrings.COACH_WORKING))
    }
}
