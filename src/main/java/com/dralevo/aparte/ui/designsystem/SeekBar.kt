/*
 * Draws a horizontal seek control whose fill and knob follow a fraction in 0..1, and reports new
 * positions through a callback. Taps seek at once. A drag keeps a local preview fraction that
 * overrides the passed value until release, and then the last preview is reported once. Arrow keys
 * and the accessibility setProgress action also report clamped fractions. When disabled, the
 * pointer, key and focus handlers and the knob are left out, and the semantics mark the bar
 * disabled.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp

/** Diameter of the knob. */
private val KnobSize = 12.dp

/**
 * A slim filled track with a small knob; drag, click, or nudge with the arrow keys to seek.
 * Styling comes from `Mac`.
 *
 * Accessibility: progress-range semantics with a settable progress, a focus ring for keyboard
 * use, and arrow-key nudging by [step]. The caller supplies the description.
 */
@Composable
fun SeekBar(
    fraction: Float,
    onSeek: (Float) -> Unit,
    description: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    step: Float = 0.05f,
) {
    val colors = Mac.colors
    // The pointerInput blocks are keyed on Unit, so they are not restarted on recomposition;
    // reading through this state lets them call the newest onSeek.
    val currentOnSeek by rememberUpdatedState(onSeek)
    // Non-null only between drag start and drag end or cancel. Outside a drag the bar shows the
    // caller's fraction.
    var draggedFraction by remember { mutableStateOf<Float?>(null) }
    // During a drag the preview wins: with draggedFraction 0.3 and fraction 0.8 the bar shows 0.3.
    // An out-of-range fraction such as 1.4 is drawn as 1.
    val shown = (draggedFraction ?: fraction).coerceIn(0f, 1f)
    val ring = RoundedCornerShape(2.dp)
    BoxWithConstraints(
        modifier
            .height(16.dp)
            .fillMaxWidth()
            .semantics {
                contentDescription = description
                // Uses shown, so accessibility services see the drag preview too.
                progressBarRangeInfo = ProgressBarRangeInfo(shown, 0f..1f)
                // Requested values are clamped before they reach onSeek, and the action always
                // reports success.
                if (enabled) setProgress { f ->
                    currentOnSeek(f.coerceIn(0f, 1f))
                    true
                } else {
                    disabled()
                }
            }
            .then(
                if (enabled) {
                    Modifier
                        .pointerInput(Unit) {
                            // The tap position is divided by the node's pixel width, so a tap at x
                            // = 50 on a 200 px bar seeks to 0.25.
                            detectTapGestures(onTap = { currentOnSeek((it.x / size.width).coerceIn(0f, 1f)) })
                        }
                        .pointerInput(Unit) {
                            // Only onDragEnd reports a value, once per drag; a cancelled drag
                            // throws its preview away without seeking.
                            detectHorizontalDragGestures(
                                onDragStart = { draggedFraction = (it.x / size.width).coerceIn(0f, 1f) },
                                onHorizontalDrag = { change, _ -> draggedFraction = (change.position.x / size.width).coerceIn(0f, 1f) },
                                onDragEnd = {
                                    draggedFraction?.let { currentOnSeek(it) }
                                    draggedFraction = null
                                },
                                onDragCancel = { draggedFraction = null },
                            )
                        }
                        .focusRing(ring)
                        .onKeyEvent { e ->
                            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                            when (e.key) {
                                // The nudge is based on the caller's fraction, not on a drag
                                // preview. With fraction 0.02 and step 0.05, Left seeks to 0 after
                                // clamping. Handled keys return true so the event is consumed.
                                Key.DirectionLeft -> { currentOnSeek((fraction - step).coerceIn(0f, 1f)); true }
                                Key.DirectionRight -> { currentOnSeek((fraction + step).coerceIn(0f, 1f)); true }
                                else -> false
                            }
                        }
                        .focusable()
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The width in dp is kept for placing the knob.
        val width = maxWidth
        // Track + filled portion.
        Box(
            Modifier
                .height(4.dp)
                .fillMaxWidth()
                .clip(ring)
                .background(colors.quaternaryLabel),
        ) {
            // The fill covers the shown share of the track, drawn in the accent color when enabled
            // and in a muted label color otherwise.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(shown)
                    .background(if (enabled) colors.accent else colors.tertiaryLabel),
            )
        }
        // The knob.
        if (enabled) {
            // The offset scales by width minus knob size, so the knob stays inside the bar: at
            // shown = 1 on a 200 dp bar it starts at 188 dp and ends at 200 dp.
            Box(
                Modifier
                    .offset(x = (width - KnobSize) * shown)
                    .size(KnobSize)
                    .shadow(1.dp, CircleShape)
                    .clip(CircleShape)
                    .background(colors.textBackground),
            )
        }
    }
}
