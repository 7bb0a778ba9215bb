package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dralevo.aparte.core.analytics.ElementId

/** Width of the invisible drag target centered on the hairline. */
val ResizeHandleHitWidth = 8.dp

/** Width change applied by one accessibility wider/narrower action. */
val ResizeStep = 20.dp

/**
 * Drag strip riding the inner edge of a panel: a hairline in `textBackground`
 * with a centered [ResizeHandleHitWidth] hit target showing the [resizeCursor].
 * Dragging resizes, double-click snaps back to `range.default`, and the
 * accessibility actions step by [ResizeStep]; every new width goes through
 * [PanelRange.clamp] with [limit].
 *
 * @param width current width.
 * @param side the panel's inner edge — drag direction is interpreted here.
 * @param limit dynamic upper bound, `range.max` by default.
 * @param label accessibility label of the handle.
 * @param element analytics element reported after a drag or a double-click.
 */
@Composable
fun ResizeHandle(
    width: Dp,
    range: PanelRange,
    side: PanelSide,
    label: String,
    onWidth: (Dp) -> Unit,
    modifier: Modifier = Modifier,
    limit: Dp = range.max,
    element: ElementId? = null,
) {
    // The pointerInput coroutines are not restarted when these parameters change, so their
    // handlers read the latest width, range, limit and callbacks through these states.
    val currentWidth by rememberUpdatedState(width)
    val currentLimit by rememberUpdatedState(limit)
    val currentRange by rememberUpdatedState(range)
    val currentOnWidth by rememberUpdatedState(onWidth)
    // onClick may be null; every call site uses ?.invoke, so nothing is reported then.
    val onClick by rememberUpdatedState(clickTracker(element))
    // START edge grows rightward (+); END edge grows leftward (-).
    val sign = if (side == PanelSide.START) 1f else -1f
    // Every width change goes through the clamp with the latest limit, so no path can produce a
    // width outside range.min..limit.
    val set: (Dp) -> Unit = { dp -> currentOnWidth(currentRange.clamp(dp, currentLimit)) }

    Box(
        modifier = modifier
            .zIndex(1f)
            .accessibilityTransparent()
            .fillMaxHeight()
            .width(Mac.contrast.hairline)
            .background(Mac.colors.textBackground),
    ) {
        Box(
            modifier = Modifier
                .testTag("resize-handle")
                .align(Alignment.Center)
                .requiredWidth(ResizeHandleHitWidth)
                .fillMaxHeight()
                .resizeCursor()
                .pointerInput(sign) {
                    // Accumulate raw deltas against the drag-start width.
                    var dragStart = 0.dp
                    // Raw pixels accumulate against the start width instead of adding to the
                    // clamped width, so overshoot is kept. Starting at 200dp with max 250dp,
                    // dragging +100dp gives 250dp, and dragging back 50dp gives 250dp, not 200dp.
                    var dragged = 0f
                    // The analytics click fires once when the drag ends, not on every delta.
                    detectHorizontalDragGestures(
                        onDragStart = { dragStart = currentWidth; dragged = 0f },
                        onDragEnd = { onClick?.invoke() },
                    ) { change, deltaPx ->
                        change.consume()
                        // Multiplying by sign makes a leftward (negative) drag widen an END panel.
                        dragged += deltaPx
                        set(dragStart + (dragged * sign).toDp())
                    }
                }
                .pointerInput(Unit) {
                    // Double-click snaps to the panel's default.
                    detectTapGestures(onDoubleTap = { set(currentRange.default); onClick?.invoke() })
                }
                .semantics {
                    contentDescription = label
                    stateDescription = ResizeHandleStrings.width(width)
                    // The reported range runs to range.max, not limit, so a requested progress
                    // above limit is clamped down by set.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = width.value,
                        range = range.min.value..range.max.value,
                    )
                    // Direct width changes and one-step wider/narrower actions, all clamped by set.
                    setProgress { target -> set(target.dp); true }
                    // Each step starts from currentWidth, so repeated actions compound from the
                    // latest width.
                    customActions = listOf(
                        CustomAccessibilityAction(ResizeHandleStrings.WIDER) {
                            set(currentWidth + ResizeStep); true
                        },
                        CustomAccessibilityAction(ResizeHandleStrings.NARROWER) {
                            set(currentWidth - ResizeStep); true
                        },
                    )
                },
        )
    }
}
