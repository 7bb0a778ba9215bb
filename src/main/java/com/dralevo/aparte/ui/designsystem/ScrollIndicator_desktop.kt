/*
 * Draws a desktop vertical scrollbar bound to a ScrollState, filling the caller's modifier height
 * with a 2 dp inset. Its thumb takes the theme label color, with alpha passed through the current
 * contrast setting's fillAlpha, so the idle and hover tints follow that setting.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Milliseconds the scrollbar takes to move between its idle and hover colors.
 */
private const val HOVER_MS = 300
private const val IDLE_ALPHA = 0.25f
private const val HOVER_ALPHA = 0.45f

@Composable
fun VerticalScrollIndicator(
    state: ScrollState,
    modifier: Modifier,
) {
    val label = Mac.colors.label
    val contrast = Mac.contrast
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier =
        modifier
            .fillMaxHeight()
            .padding(horizontal = 2.dp, vertical = 2.dp),
        style =
        ScrollbarStyle(
            minimalHeight = 24.dp,
            thickness = 7.dp,
            shape = RoundedCornerShape(4.dp),
            hoverDurationMillis = HOVER_MS,
            unhoverColor = label.copy(alpha = contrast.fillAlpha(IDLE_ALPHA)),
            hoverColor = label.copy(alpha = contrast.fillAlpha(HOVER_ALPHA)),
        ),
    )
}
