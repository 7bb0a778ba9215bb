package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.model.MeetingId
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * The meeting whose pipeline is alive right now. Carries no transcript text - it is a
 * navigation pointer.
 */
data class OngoingTranscript(
    val meetingId: MeetingId,
    val title: String,
    val phase: OngoingPhase,
    val elapsedMs: Long,
    val pageId: Long? = null,
    val note: String? = null,
)

/**
 * One-row ongoing-transcript panel on a bordered `controlBackground` surface with
 * a separator border. A phase indicator (pulsing red dot / orange paused /
 * secondary finalising), the note's title, and a status line; click opens that
 * note via [OngoingTranscriptPresenter.open]. Renders nothing when there is no
 * ongoing transcript. Accessibility services read the merged spoken description.
 */
@Composable
fun OngoingTranscriptRow(
    presenter: OngoingTranscriptPresenter,
    modifier: Modifier = Modifier,
) {
    // A null state returns before any layout is emitted, so the row takes no space rather than
    // leaving an empty padded box.
    val row: OngoingTranscript = presenter.state.collectAsState().value ?: return
    val c = Mac.colors
    val shape: Shape = RoundedCornerShape(6.dp)
    Box(
        modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Modifier order matters here. Clip comes before background so the fill follows the
        // rounded corners, and the press target sits inside the clip. Padding comes last so the
        // pressable area includes the inner padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ongoing-transcript")
                .clip(shape)
                .background(c.controlBackground)
                .border(0.5.dp, c.separator, shape)
                .pressable(shape, tracked(ElementId.OPEN_ONGOING_TRANSCRIPT, presenter::open))
                .semantics(mergeDescendants = true) { contentDescription = OngoingStrings.spoken(row) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Indicator(row.phase)
            Spacer(Modifier.width(8.dp))
            // Weight gives the two text lines whatever width remains, so the elapsed label keeps
            // its natural width at the trailing edge. A long title is cut to one line instead.
            Column(Modifier.weight(1f)) {
                Label(row.title, Mac.type.body, c.label, maxLines = 1)
                Label(OngoingStrings.detail(row), Mac.type.caption, c.secondaryLabel, maxLines = 1)
            }
            // Elapsed time is shown unless the take is finalizing.
            if (row.phase != OngoingPhase.FINALIZING) {
                Spacer(Modifier.width(6.dp))
                Label(
                    RecorderStrings.elapsed(row.elapsedMs),
                    Mac.type.caption,
                    c.secondaryLabel,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The row's leading mark: a small red dot with an opacity pulse while recording
 * (the pulse freezes under Reduce Motion), a solid orange dot while paused, and a
 * secondary waveform glyph while the take is finalizing.
 */
@Composable
private fun Indicator(phase: OngoingPhase) {
    val c = Mac.colors
    when (phase) {
        OngoingPhase.RECORDING -> {
            val reduce = Mac.accessibility.reduceMotion
            val alpha = if (reduce) {
                1f
            } else {
                // The transition is created only when Reduce Motion is off, so toggling the
                // setting starts or drops the animation instead of freezing it mid-fade. Each leg
                // takes PULSE_MS and RepeatMode.Reverse runs it back, so one full
                // bright-dim-bright cycle is 2 × 600 = 1200 ms, with opacity ranging from 1 down
                // to 0.35.
                rememberInfiniteTransition()
                    .animateFloat(
                        initialValue = 1f,
                        targetValue = 0.35f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(PULSE_MS),
                            repeatMode = RepeatMode.Reverse,
                        ),
                    ).value
            }
            Box(
                Modifier
                    .size(8.dp)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(c.red),
            )
        }
        OngoingPhase.PAUSED -> Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(c.orange),
        )
        OngoingPhase.FINALIZING ->
            GlyphIcon(Glyph.WAVEFORM, c.secondaryLabel, size = 12.dp)
    }
}

/**
 * This is the duration of one direction of the pulse, not the whole cycle.
 */
private const val PULSE_MS = 600
