package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ToolbarButton

// ── Reply card ────────────────────────────────────────────────────────────────

/** Body of a reply card: the answer content, then any failure message. */
@Composable
private fun ColumnScope.replyCardContent(card: AssistantCard, actions: AssistantActions, c: MacPalette, connected: Boolean) {
    val streaming = card.status == AssistantStatus.STREAMING
    DisableSelection { replyCardBody(card, c, streaming, actions, connected) }
    // Parsing reruns only when the card's JSON changes; a null result means no usable checklist,
    // so the branches below fall through.
    val steps = remember(card.json) { NextSteps.parse(card.json) }
    when {
        // Nothing readable has streamed yet (or a checklist's JSON is still
        // arriving): show the placeholder so the card never renders blank.
        streaming && (card.text.isBlank() || (card.render == SkillRender.CHECKLIST && card.text.trimStart().startsWith("{"))) ->
            DisableSelection { replyCardPlaceholder(c) }
        // This sits below the streaming placeholder branch, so partial checklist JSON is never
        // passed here while it is still arriving.
        card.render == SkillRender.CHECKLIST && steps != null -> ChecklistView(steps, card, actions)
        // A finished checklist card with no parseable tasks has no checklist to
        // show; render nothing instead of its raw body.
        card.render == SkillRender.CHECKLIST && !streaming -> {}
        else -> MarkdownView(card = card, actions = actions, streaming = streaming)
    }
    // The error line appears only for FAILED or REFUSED, and not at all when the card has no error
    // message.
    if (card.status == AssistantStatus.FAILED || card.status == AssistantStatus.REFUSED) {
        card.error?.let { StatusText(StatusKind.ERROR, it, modifier = Modifier.testTag("assistant-error")) }
    }
}

// ── Insight card ──────────────────────────────────────────────────────────────

@Composable
private fun insightCardHeader(
    collapsed: MutableState<Boolean>, card: AssistantCard, c: MacPalette,
    streaming: Boolean, actions: AssistantActions?, connected: Boolean,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The chevron rotates -90° while collapsed and sits upright when expanded; remembering the
        // click lambda on the state keeps the same instance across recompositions.
        ToolbarButton(
            glyph = Glyph.CHEVRON_DOWN,
            description = if (collapsed.insightCollapsed()) AssistantStrings.EXPAND else AssistantStrings.COLLAPSE,
            onClick = remember(collapsed) { { collapsed.setInsightCollapsed(!collapsed.insightCollapsed()) } },
            modifier = Modifier
                .testTag("assistant-insight-toggle")
                .rotate(if (collapsed.insightCollapsed()) -90f else 0f),
            size = 20.dp,
            testElement = ElementId.TOGGLE_INSIGHT,
        )
        // The weight takes the leftover width, pushing the buttons to the end, and the label is
        // cut to one line.
        Label(
            AssistantStrings.INSIGHT + " · " + card.badge, Mac.type.caption, c.secondaryLabel,
            Modifier.weight(1f), maxLines = 1,
        )
        if (!streaming) {
            // Copy needs DONE and regenerate needs anything other than DONE, so at most one of
            // them shows, and neither shows while streaming.
            if (actions != null && card.status == AssistantStatus.DONE)
                CardButton(Glyph.COPY, AssistantStrings.COPY, ElementId.COPY_CARD, remember(actions, card) { { actions.copy(card.id) } })
            if (actions != null && connected && card.regenerable && card.status != AssistantStatus.DONE)
                CardButton(Glyph.REFRESH, AssistantStrings.REGENERATE, ElementId.REGENERATE_CARD, remember(actions, card) { { actions.regenerate(card.id) } })
        }
        // Dismiss stays available even during streaming whenever actions exist.
        if (actions != null)
            CardButton(Glyph.CLOSE, AssistantStrings.DISMISS, ElementId.DISMISS_INSIGHT, remember(actions, card) { { actions.delete(card.id) } })
    }
}

// Accessors for the insight card's collapsed state.
private fun MutableState<Boolean>.insightCollapsed() = value
private fun MutableState<Boolean>.setInsightCollapsed(value: Boolean) { this.value = value }
