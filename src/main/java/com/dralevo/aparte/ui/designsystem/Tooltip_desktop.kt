/*
 * Wraps any content in a desktop hover area that shows TooltipBubble with the given text, centered
 * over the content's top edge.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

/**
 * Milliseconds the pointer must hover before the bubble appears; passed to TooltipArea as
 * delayMillis.
 */
private const val TOOLTIP_DELAY_MS = 600

/**
 * Hover-delayed tooltip. [content] is the element it anchors to.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The bubble is anchored at the content's top center and aligned above that point, and the
    // negative y offset lifts it a further 4dp.
    TooltipArea(
        tooltip = { TooltipBubble(text) },
        modifier = modifier,
        delayMillis = TOOLTIP_DELAY_MS,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            anchor = Alignment.TopCenter,
            alignment = Alignment.TopCenter,
            offset = DpOffset(x = 0.dp, y = (-4).dp),
        ),
        content = content,
    )
}
