/*
 * Renders a read-only summary of one meeting: when it happened, who spoke and how much, what AI
 * usage it had, its notes and a privacy line. InfoPanel takes a single MeetingInfo and TimeFormat,
 * gets its wording from InfoStrings, and builds a vertically scrolling column with a scroll
 * indicator drawn over it. Three private helpers handle the layout: Section gives each group a
 * title marked as a heading, InfoRow pairs a label with a value as one accessibility node, and
 * TalkBar draws one speaker's proportional bar. A null info shows an empty state instead.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.ui.assistant.priceTag
import com.dralevo.aparte.ui.designsystem.EmptyArt
import com.dralevo.aparte.ui.designsystem.EmptyState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TagPill
import com.dralevo.aparte.ui.designsystem.VerticalScrollIndicator
import com.dralevo.aparte.ui.designsystem.GlyphIcon

/** The meeting at a glance: when, who, how much was said, and what went to AI. */
@Composable
fun InfoPanel(
    info: MeetingInfo?,
    format: TimeFormat,
    modifier: Modifier = Modifier,
    onAudit: ((MeetingId) -> Unit)? = null,
) {
    // A null info skips the whole panel, and the caller's modifier goes to the empty state so its
    // sizing still applies.
    if (info == null) {
        EmptyState(
            title = InfoStrings.NO_MEETING,
            message = InfoStrings.NO_MEETING_DETAIL,
            modifier = modifier,
            art = EmptyArt.INFO,
        )
        return
    }
    val c = Mac.colors
    // This one scroll state must drive both the column's verticalScroll and the
    // VerticalScrollIndicator, or the indicator would not track the content.
    val scroll = rememberScrollState()
    Box(modifier.fillMaxSize().testTag("info-panel"), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Label(InfoStrings.time(info, format), Mac.type.body, c.label)
                // When kind returns null, this line is left out rather than shown blank.
                InfoStrings.kind(info)?.let { Label(it, Mac.type.callout, c.secondaryLabel) }
                Label(InfoStrings.ending(info), Mac.type.callout, c.secondaryLabel)
            }
            HorizontalDivider()

            // People — who was talking, and how much.
            Section(InfoStrings.people(info.people), Modifier.testTag("info-talk")) {
                InfoStrings.names(info.named)?.let { Label(it, Mac.type.callout, c.secondaryLabel) }
                if (info.talk.isEmpty()) {
                    Label(InfoStrings.NO_SPEECH, Mac.type.callout, c.secondaryLabel)
                } else {
                    // Bars are scaled against the longest talker, not the total, so the top
                    // speaker always fills the track: talk of 30000 ms and 15000 ms gives
                    // fractions 1.0 and 0.5. The empty case is handled above, so maxOf has at
                    // least one element.
                    val longest = info.talk.maxOf { it.ms }.toFloat()
                    info.talk.forEach { TalkBar(it, fraction = it.ms / longest) }
                    // The silence row appears only when there is some speech to compare it with.
                    InfoRow(InfoStrings.SILENCE, MeetingTime.duration(info.silenceMs))
                }
            }
            HorizontalDivider()

            // AI — what left this Mac, who it went to, what it cost. Never silent.
            Section(InfoStrings.AI, Modifier.testTag("info-ai")) {
                val ai = info.ai
                // With zero sends, this one line replaces the counts, model rows and audit button.
                if (ai.sends == 0) {
                    Label(InfoStrings.NOTHING_SENT, Mac.type.callout, c.secondaryLabel)
                } else {
                    InfoRow(InfoStrings.SENDS, "${ai.sends}")
                    InfoRow(InfoStrings.TOKENS, InfoStrings.tokens(ai.inputTokens, ai.outputTokens))
                    // The cost row appears only when a cost is known. The costExact flag is
                    // passed along to the formatter.
                    ai.costUsd?.let { cost -> InfoRow(InfoStrings.COST, InfoStrings.cost(cost, ai.costExact)) }
                    // Each model row merges its children's semantics, so the name, tier pill and
                    // send count are read as one item. The pill appears only when tier is
                    // non-null.
                    ai.models.forEach { model ->
                        Row(
                            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Label(model.name, Mac.type.callout, c.label, Modifier.weight(1f), maxLines = 1)
                            model.tier?.let { TagPill(priceTag(it)) }
                            Label(InfoStrings.sends(model.sends), Mac.type.callout, c.secondaryLabel, maxLines = 1)
                        }
                    }
                    // The audit button appears only when a callback is supplied and there was at
                    // least one send; clicking it passes this meeting's id.
                    if (onAudit != null) {
                        PushButton(
                            InfoStrings.AUDIT,
                            { onAudit(info.meetingId) },
                            Modifier.testTag("info-audit"),
                            element = ElementId.AUDIT,
                        )
                    }
                }
            }
            HorizontalDivider()

            InfoRow(InfoStrings.NOTES, InfoStrings.notes(info.notes))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The lock glyph is decorative, so its semantics are cleared and screen readers
                // read only the caption beside it.
                GlyphIcon(Glyph.LOCK, c.secondaryLabel, Modifier.clearAndSetSemantics {}, size = 12.dp)
                Label(InfoStrings.PRIVACY, Mac.type.caption, c.secondaryLabel)
            }
        }
        // The indicator sits beside the scrolling column inside the Box, so it stays pinned to the
        // right edge instead of scrolling with the content.
        VerticalScrollIndicator(scroll, Modifier.align(Alignment.CenterEnd))
    }
}

@Composable
private fun Section(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Marking the title as a heading lets accessibility services jump between sections.
        Label(title, Mac.type.subheadline, Mac.colors.secondaryLabel, Modifier.semantics { heading() })
        content()
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes the spare width and one line, leaving the value its natural width. Top
        // alignment keeps the label level with the first line of a value that wraps.
        Label(label, Mac.type.callout, Mac.colors.secondaryLabel, Modifier.weight(1f), maxLines = 1)
        Label(value, Mac.type.callout, Mac.colors.label)
    }
}

/** One share of the talking: its label, its share, and a bar sized against the longest. */
@Composable
private fun TalkBar(share: TalkShare, fraction: Float) {
    val c = Mac.colors
    // An explicit colorIndex takes priority and is wrapped into the palette by modulo: index 7
    // with 5 speaker colors picks color 2. Otherwise the microphone share gets the accent color,
    // and anything else gets the secondary label color.
    val color = when {
        share.colorIndex != null -> c.speakers[share.colorIndex % c.speakers.size]
        share.microphone -> c.accent
        else -> c.secondaryLabel
    }
    val track = RoundedCornerShape(3.dp)
    // The children's text is replaced with one description, so the label and share text are not
    // read out separately.
    Column(
        Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = InfoStrings.shareDescription(share) },
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Label(share.label, Mac.type.callout, c.label, Modifier.weight(1f), maxLines = 1)
            Label(InfoStrings.share(share), Mac.type.callout, c.secondaryLabel, maxLines = 1)
        }
        // The track is a full-width, faint 8% tint of the label color; the colored fill inside it
        // uses the same clip shape.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(track).background(c.label.copy(alpha = 0.08f))) {
            // coerceIn keeps the width fraction between 0 and 1, so the fill never overflows the
            // track.
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(6.dp)
                    .clip(track)
                    .background(color),
            )
        }
    }
}
