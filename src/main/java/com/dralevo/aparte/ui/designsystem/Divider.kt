package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A vertical hairline divider: fills the available height, is [Mac.contrast]'s hairline wide and is
 * painted in the theme's separator color.
 */
@Composable
fun VerticalDivider(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its padding or size limits bound the area the hairline
    // fills.
    Box(
        modifier = modifier.accessibilityTransparent()
            .fillMaxHeight()
            .width(Mac.contrast.hairline)
            .background(Mac.colors.separator),
    )
}

/**
 * A horizontal hairline divider: fills the available width, is [Mac.contrast]'s hairline tall and is
 * painted in the theme's separator color.
 */
@Composable
fun HorizontalDivider(modifier: Modifier = Modifier) {
    // Same order as the vertical divider: the caller's modifier first, then full width, hairline
    // height and color.
    Box(
        modifier = modifier.accessibilityTransparent()
            .fillMaxWidth()
            .height(Mac.contrast.hairline)
            .background(Mac.colors.separator),
    )
}
