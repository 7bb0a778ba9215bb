package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.markdown.CitedLine

// Checklist and citation-chip pieces drawn by ChecklistView and CiteChips.

@Composable
private fun ChecklistEntry(c: MacPalette, card: AssistantCard, decision: Decision, actions: AssistantActions) {
    CitedLine(
        marker = { ChecklistEntryHeader(c) },
        body = { ChecklistEntryBody(card, decision, c) },
        trailing = { ChecklistEntryFooter(decision, card, actions) },
    )
}

@Composable
private fun ChecklistTitle(card: AssistantCard, c: MacPalette) {
    // Marking the title as a heading lets screen-reader users jump straight to the checklist.
    Label(
        card.selectable(AssistantStrings.NEXT_STEPS), Mac.type.headline, c.label,
        Modifier.padding(top = 4.dp).semantics { heading() },
    )
}

@Composable
private fun ChecklistEmpty(c: MacPalette) {
    Label(AssistantStrings.NO_ITEMS, Mac.type.body, c.secondaryLabel)
}

@Composable
private fun ChecklistStep(c: MacPalette, card: AssistantCard, step: NextStep, actions: AssistantActions) {
    // The checkbox glyph sits inside DisableSelection so that copying selected text picks up only
    // the step wording.
    CitedLine(
        Modifier.testTag("assistant-step"),
        marker = { DisableSelection { Label("\u2610", Mac.type.body, c.secondaryLabel) } },
        body = {
            Label(card.selectable(AssistantStrings.step(step)), Mac.type.body, c.label)
        },
        trailing = {
            // A step with no resolvable citation shows a placeholder instead of chips.
            if (step.evidence.none { it in card.citations })
                DisableSelection {
                    // The placeholder is held to one line.
                    Label(AssistantStrings.NO_EVIDENCE, Mac.type.caption, c.tertiaryLabel, maxLines = 1)
                }
            else CiteChips(step.evidence, card, actions)
        },
    )
}

/** The chips for [seqs], without repeats and in request order, skipping any seq with no citation. */
@Composable
private fun CiteChipsContent(
    seqs: List<Int>,
    card: AssistantCard,
    clock: (Long) -> String,
    actions: AssistantActions?,
    c: MacPalette,
) {
    // distinct() runs before the lookup, so a repeated seq draws one chip, placed where it first
    // appears. For example, seqs [3, 1, 3, 9] with no citation for 9 give chips for 3 then 1.
    seqs.distinct().mapNotNull { card.citations[it] }.forEach { cite ->
        CiteChip(cite, clock(cite.startMs), actions, c.accent)
    }
}

/**
 * The spoken label is built from the formatted time.
 */
private fun SemanticsPropertyReceiver.citeDescription(time: String) {
    contentDescription = AssistantStrings.citeDescription(time)
}
