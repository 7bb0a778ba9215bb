package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.ai.skills.InsightItem
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette

/** Single-line secondary callout on an insight card. */
@Composable
private fun InsightCaption(text: String, c: MacPalette) {
    Label(text, Mac.type.callout, c.secondaryLabel, maxLines = 1)
}

/** Quoted secondary callout on an insight card, selectable for copy. */
@Composable
private fun InsightQuote(card: AssistantCard, text: String, c: MacPalette) {
    // The curly quotes are added before selectable receives the text, so they are part of what it
    // gets.
    Label(selectable(card, "“${text}”"), Mac.type.callout, c.secondaryLabel)
}

/**
 * The fixed note goes straight to Label, without selectable, unlike the card's content text.
 */
@Composable
private fun GeneratingNote(c: MacPalette) {
    Label(AssistantStrings.GENERATING, Mac.type.callout, c.secondaryLabel)
}

@Composable
private fun NothingToAddNote(c: MacPalette) {
    Label(AssistantStrings.NOTHING_TO_ADD, Mac.type.callout, c.secondaryLabel)
}

/** Insight item title, exposed to accessibility as a heading. */
@Composable
private fun InsightItemTitle(card: AssistantCard, item: InsightItem, c: MacPalette) {
    Label(selectable(card, item.title), Mac.type.headline, c.label,
        Modifier.semantics { heading() })
}

@Composable
private fun FromMeetingTag(c: MacPalette) {
    Label(AssistantStrings.FROM_MEETING, Mac.type.caption, c.secondaryLabel)
}

/**
 * Both states are rewritten on every click, so a selection from an earlier click never carries
 * into a new menu. With no selection and a null or blank whole, the menu stays closed.
 */
private fun onCopyClicked(
    copier: ConversationCopy, whole: String?,
    selected: MutableState<String?>, menuOpen: MutableState<Boolean>,
) {
    // Capture the selection at click time; the menu opens only when there is
    // a selection or non-blank whole text to copy.
    selected.value = copier.selected()
    menuOpen.value = selected.value != null || !whole.isNullOrBlank()
}

/** Checklist header, exposed to accessibility as a heading. */
@Composable
private fun DecisionsHeader(card: AssistantCard, c: MacPalette) {
    Label(selectable(card, AssistantStrings.DECISIONS), Mac.type.headline, c.label,
        Modifier.padding(top = 4.dp).semantics { heading() })
}

/** Bullet kept out of the text selection. */
@Composable
private fun DecisionBullet(c: MacPalette) {
    DisableSelection {
        // Inside DisableSelection, so a selected run of decisions is copied without the bullet
        // characters.
        Label("•", Mac.type.body, c.secondaryLabel)
    }
}

@Composable
private fun DecisionText(card: AssistantCard, decision: Decision, c: MacPalette) {
    Label(selectable(card, decision.text), Mac.type.body, c.label)
}

@Composable
private fun DecisionCitations(decision: Decision, card: AssistantCard, actions: AssistantActions?) {
    // A null actions is passed to CiteChips unchanged.
    CiteChips(decision.evidence, card, actions)
}
