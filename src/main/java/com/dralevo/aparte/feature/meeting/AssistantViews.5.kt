package com.dralevo.aparte.feature.meeting

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.designsystem.HabitDensity
import com.dralevo.aparte.ui.designsystem.HabitMotion
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacRadius
import com.dralevo.aparte.ui.designsystem.WhenWritable
import com.dralevo.aparte.ui.designsystem.focusRing
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * Emits the decisions block and then the next-steps block directly into the caller's layout, with
 * no container of its own, so the caller sets their spacing.
 */
@Composable
private fun ChecklistView(
    steps: NextSteps,
    card: AssistantCard,
    actions: AssistantActions?,
) {
    val c = Mac.colors

    // The decisions section, header included, is skipped entirely when there are none.
    if (steps.decisions.isNotEmpty()) {
        CardTextMenu(card) {
            Label(
                AssistantStrings.DECISIONS,
                Mac.type.captionStrong,
                c.textSecondary,
            )
        }
        steps.decisions.forEach { decision ->
            CardTextMenu(card) {
                Row(verticalAlignment = Alignment.Top) {
                    // A fixed 18dp column keeps decision titles aligned under one another.
                    Label(
                        text = "✓",
                        style = Mac.type.callout,
                        color = c.accent,
                        modifier = Modifier.width(18.dp),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Label(text = decision.title, style = Mac.type.body)
                        Label(
                            text = decision.rationale,
                            style = Mac.type.callout,
                            color = c.textTertiary,
                        )
                        CiteChips(decision.cites, card, actions)
                    }
                }
            }
        }
    }

    // Unlike the decisions header, this header is always shown, even when there are no items.
    CardTextMenu(card) {
        Label(
            AssistantStrings.NEXT_STEPS,
            Mac.type.captionStrong,
            c.textSecondary,
        )
    }
    // The empty-state text sits in DisableSelection rather than CardTextMenu, so it cannot be
    // selected along with the card text.
    if (steps.items.isEmpty()) {
        DisableSelection {
            Label(
                AssistantStrings.NEXT_STEPS_EMPTY,
                Mac.type.callout,
                c.textTertiary,
            )
        }
    }

    steps.items.forEach { step ->
        CardTextMenu(card) {
            // Step marks show the accent color while the card is streaming and fade to tertiary
            // over HabitMotion.MicroMs once it stops.
            val markColor by animateColorAsState(
                targetValue = if (card.isStreaming) c.accent else c.textTertiary,
                animationSpec = tween(HabitMotion.MicroMs),
                label = "PasoSelladoColor",
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacRadius.Lg))
                    .background(c.panel)
                    .border(0.5.dp, c.hairline, RoundedCornerShape(MacRadius.Lg))
                    .padding(HabitDensity.ControlPadding),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An empty outlined box whose border color follows markColor.
                Box(
                    modifier = Modifier
                        .padding(2.dp)
                        .size(15.dp)
                        .border(1.dp, markColor, RoundedCornerShape(4.dp))
                        .semantics { role = Role.Checkbox },
                )
                // Weight 1f gives the text all leftover width, so the owner and due chips keep
                // their natural size at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Label(
                        text = step.description,
                        style = Mac.type.body,
                        color = c.textPrimary,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    CiteChips(step.cites, card, actions)
                }

                // The owner chip appears only when an owner is set; orEmpty only satisfies the
                // nullable type.
                if (step.owner != null) {
                    Label(
                        text = step.owner.orEmpty(),
                        style = Mac.type.micro,
                        color = c.textPrimary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(MacRadius.Sm))
                            .background(c.accentTint)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }

                if (step.due != null) {
                    Label(
                        step.due.orEmpty(),
                        Mac.type.micro,
                        c.textTertiary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(MacRadius.Sm))
                            .background(c.panelMuted)
                            .border(0.5.dp, c.hairline, RoundedCornerShape(MacRadius.Sm))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun CiteChips(seqs: List<Int>, card: AssistantCard, actions: AssistantActions?) {
    val c = Mac.colors
    val clock = LocalSpeechTime.current
    DisableSelection {
        // Duplicate sequence numbers collapse to one chip, and any number with no entry in
        // card.citations is dropped.
        val resolved = seqs.distinct().mapNotNull { seq -> card.citations[seq] }
        // With nothing resolved, no row is emitted at all, so an uncited item gets no empty 6dp
        // gap below it.
        if (resolved.isEmpty()) return@DisableSelection
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            resolved.forEach { cite ->
                CardTextMenu(card) {
                    // The clock turns the citation's startMs into the displayed time.
                    CiteChip(cite, clock(cite.startMs), actions, c.accent)
                }
            }
        }
    }
}

@Composable
private fun CiteChip(
    citation: Citation,
    time: String,
    actions: AssistantActions?,
    color: Color,
) {
    val s = AssistantStrings.cite(time)
    Label(
        text = s,
        style = Mac.type.callout,
        color = color,
        modifier = Modifier
            .focusRing(shape = RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .clickable(
                role = Role.Button,
                enabled = actions != null,
                onClick = tracked(ElementId.OPEN_CITATION) { actions?.cite(citation) },
            )
            .semantics {
                // Spoken text matches the visible label, so screen readers announce the formatted
                // time.
                contentDescription = AssistantStrings.cite(time)
                this.role = Role.Button
            }
            .padding(horizontal = 3.dp),
        maxLines = 1,
    )
}

/** El campo de consulta por texto. */
@Composable
fun Composer(state: ComposerState, actions: AssistantActions?, placeholder: String? = AssistantStrings.QUESTION) {
    // The padding goes to the WhenWritable wrapper for WriteAction.AI, not to AskInput itself.
    WhenWritable(WriteAction.AI, Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp)) {
        AskInput(state, actions, placeholder)
    }
}
