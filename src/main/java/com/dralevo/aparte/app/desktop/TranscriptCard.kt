/*
 * Renders the card for one transcript by combining two sources: the stored transcript info for a
 * content uid, collected from TranscriptEmbeds, and the live recorder snapshot from
 * RecorderControl. TranscriptCards.mode reduces the card's meeting id, the active and session
 * meetings, the recorder phase and whether a review is pending to one TranscriptCardMode. The
 * transcript lines, status dot, status text, footer and recorder controls all branch on that mode.
 * Live modes show the snapshot's sentences, and the other modes show the stored last lines. The
 * header opens the meeting through a tracked click only once an id has loaded.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.feature.recorder.RecorderControls
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * The interactive audio-transcript card, keyed by content uid. It renders a live recording,
 * a session-backed review, or a finalized transcript.
 */
@Composable
internal fun TranscriptCard(
    uid: String,
    label: String,
    embeds: TranscriptEmbeds,
    control: RecorderControl,
    recorder: RecorderPresenter,
    recorderState: RecorderUiState,
    onOpen: (MeetingId) -> Unit,
) {
    // The flow is remembered against uid and embeds, so it is rebuilt only when one of them
    // changes. Without remember, each recomposition would build a fresh flow, and collectAsState
    // would restart from null.
    val flow = remember(uid, embeds) { embeds.byUid(uid) }
    // Until the flow first emits, info is null, so id is null: the header is not pressable and the
    // Open label stays hidden.
    val info by flow.collectAsState(initial = null)
    val snapshot by control.snapshot.collectAsState()
    val id = info?.id
    val mode = TranscriptCards.mode(
        id = id,
        active = activeMeeting(snapshot.state),
        session = sessionMeeting(snapshot.state),
        phase = recorderState.phase,
        reviewing = snapshot.review != null,
    )
    // FINALIZING still reads lines from the live snapshot, but it gets no recorder controls in the
    // footer.
    val renderAsLive = mode == TranscriptCardMode.RECORDING ||
        mode == TranscriptCardMode.PAUSED ||
        mode == TranscriptCardMode.FINALIZING
    val lines = if (renderAsLive) {
        TranscriptCards.live(snapshot.sentences)
    } else {
        // Stored lines are always marked final, so they render upright in the primary label color;
        // a null info or a null last gives an empty list.
        info?.last.orEmpty().map { TranscriptCardLine(it.who, it.text, final = true) }
    }
    val colors = Mac.colors
    val shape = RoundedCornerShape(12.dp)
    // The stored title wins, then label. A blank label falls back to the TRANSCRIPT string, so
    // info null with label "  " shows TRANSCRIPT.
    val title = info?.title ?: label.ifBlank { TranscriptCardStrings.TRANSCRIPT }
    // The click is tagged with OPEN_TRANSCRIPT, and id?.let turns it into a no-op when no id is
    // known.
    val open = tracked(ElementId.OPEN_TRANSCRIPT) { id?.let(onOpen) }

    Column(
        Modifier
            .testTag("transcript-card")
            .fillMaxWidth()
            .clip(shape)
            .background(fill())
            .border(1.dp, colors.separator, shape)
    ) {
        // Only this inner column is the press target, so taps on the footer's recorder controls
        // never open the meeting. It is enabled only when id is non-null.
        Column(
            Modifier
                .testTag("transcript-card-open")
                .fillMaxWidth()
                .pressable(RoundedCornerShape(Radius.card), onClick = open, enabled = id != null)
                .semantics { contentDescription = "${TranscriptCardStrings.OPEN}: $title" }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(dot(mode))
                )
                // The tnum feature gives tabular digits, so the elapsed time keeps a steady width
                // as it ticks.
                Label(
                    status(mode, recorderState.elapsedMs),
                    Mac.type.caption.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                    tone(mode),
                    maxLines = 1,
                )
                // weight(1f) gives the title the leftover width and truncates it, which keeps the
                // Open label pinned at the right.
                Label(title, Mac.type.headline, colors.label, Modifier.weight(1f), maxLines = 1)
                if (id != null) {
                    Label(
                        "${TranscriptCardStrings.OPEN} ›",
                        Mac.type.caption.copy(fontWeight = FontWeight.SemiBold),
                        colors.accent,
                        maxLines = 1,
                    )
                }
            }
            // MISSING is checked first. The listening placeholder appears only for a live mode
            // with no sentences yet, so a non-live card with no stored lines shows nothing here.
            if (mode == TranscriptCardMode.MISSING) {
                Label(TranscriptCardStrings.MISSING, Mac.type.callout, colors.secondaryLabel)
            } else if (lines.isEmpty() && renderAsLive) {
                Label(
                    TranscriptCardStrings.LISTENING,
                    Mac.type.callout.copy(fontStyle = FontStyle.Italic),
                    colors.secondaryLabel,
                )
            } else {
                lines.forEach { line ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Label(
                            line.who,
                            Mac.type.callout.copy(fontWeight = FontWeight.SemiBold),
                            colors.secondaryLabel,
                            maxLines = 1,
                        )
                        // Non-final lines, which can only come from the live snapshot, render
                        // italic and in the secondary color until they settle.
                        Label(
                            line.text,
                            Mac.type.callout.copy(fontStyle = if (line.final) FontStyle.Normal else FontStyle.Italic),
                            if (line.final) colors.label else colors.secondaryLabel,
                            Modifier.weight(1f),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // MISSING cards get no footer at all, so the when below never sees that mode.
        if (mode != TranscriptCardMode.MISSING) {
            HorizontalDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With MISSING excluded, the else branch covers RECORDING, PAUSED and FINALIZING.
                // SAVED passes a line count defaulting to 0 but leaves duration and people
                // nullable.
                Label(
                    when (mode) {
                        TranscriptCardMode.REVIEW -> TranscriptCardStrings.REVIEW
                        TranscriptCardMode.SAVED -> TranscriptCardStrings.summary(
                            info?.lines ?: 0,
                            info?.durationMs,
                            info?.people,
                        )
                        else -> TranscriptCardStrings.ONLY_HERE
                    },
                    Mac.type.caption,
                    colors.secondaryLabel,
                    Modifier.weight(1f),
                    maxLines = 1,
                )
                // Controls appear only while recording or paused. FINALIZING and the stored modes
                // show text alone.
                if (mode == TranscriptCardMode.RECORDING || mode == TranscriptCardMode.PAUSED) {
                    RecorderControls(recorderState, recorder)
                }
            }
        }
    }
}

/**
 * The dot is red while recording, orange while paused, and tertiary gray otherwise.
 */
@Composable
private fun dot(mode: TranscriptCardMode) = when (mode) {
    TranscriptCardMode.RECORDING -> Mac.colors.red
    TranscriptCardMode.PAUSED -> Mac.colors.orange
    else -> Mac.colors.tertiaryLabel
}

/**
 * Status text uses the same red and orange as the dot but falls back to the secondary color, so it
 * reads stronger than the dot.
 */
@Composable
private fun tone(mode: TranscriptCardMode) = when (mode) {
    TranscriptCardMode.RECORDING -> Mac.colors.red
    TranscriptCardMode.PAUSED -> Mac.colors.orange
    else -> Mac.colors.secondaryLabel
}

/**
 * This needs no Compose context because it builds plain strings. Elapsed time is appended only for
 * RECORDING and PAUSED, and SAVED and MISSING share the generic TRANSCRIPT label.
 */
private fun status(mode: TranscriptCardMode, elapsedMs: Long): String = when (mode) {
    TranscriptCardMode.RECORDING -> "${RecorderStrings.RECORDING} ${RecorderStrings.elapsed(elapsedMs)}"
    TranscriptCardMode.PAUSED -> "${RecorderStrings.PAUSED} ${RecorderStrings.elapsed(elapsedMs)}"
    TranscriptCardMode.FINALIZING -> RecorderStrings.FINALIZING
    TranscriptCardMode.REVIEW -> TranscriptCardStrings.ENDED
    TranscriptCardMode.SAVED, TranscriptCardMode.MISSING -> TranscriptCardStrings.TRANSCRIPT
}

/**
 * The background is a faint overlay: white at 5% alpha on a dark theme, black at 3% on a light
 * one.
 */
@Composable
private fun fill() = if (Mac.theme.dark) Color.White.copy(alpha = 0.05f) else Color.Black.copy(alpha = 0.03f)
