package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A Mac-style menu panel: a rounded, shadowed and bordered column of rows.
 * A check column is reserved when any item is checked. When any item has a
 * detail the panel takes a fixed width; otherwise it fits the widest item
 * within 180..360 dp. [attached] is drawn over each row, keyed by its index.
 */
@Composable
private fun MenuPanel(
    items: List<MenuItem>,
    highlighted: (Int) -> Boolean,
    onHover: (Int) -> Unit,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    attached: @Composable (Int) -> Unit = {},
) {
    val theme = Mac.theme
    val shape = RoundedCornerShape(10.dp)
    // Decided once for the whole panel, so every row reserves the same check column and labels
    // stay aligned.
    val checks = items.any { it.checked }
    val width = if (items.any { it.detail != null }) {
        Modifier.width(MenuDetailWidth)
    } else {
        // Sizes the panel to the widest row's intrinsic width, then clamps it to 180..360 dp.
        Modifier.width(IntrinsicSize.Max).widthIn(180.dp, 360.dp)
    }
    // Shadow comes before clip so the clip does not cut it off; padding comes last so rows sit 5
    // dp inside the border.
    Column(
        modifier
            .then(width)
            .shadow(12.dp, shape)
            .clip(shape)
            .background(if (theme.dark) Color(0xFF262626) else Color(0xFFF6F6F6))
            .border(
                1.dp,
                theme.contrast.border(
                    if (theme.dark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.1f)
                ),
                shape,
            )
            .padding(5.dp),
    ) {
        // A separator is never drawn above the first item, even when it is marked separated.
        items.forEachIndexed { i, item ->
            if (item.separated && i > 0) MenuSeparator()
            Box {
                MenuRow(
                    item,
                    checks,
                    highlighted(i),
                    remember(onHover, i) { { onHover(i) } },
                    remember(onPick, i) { { onPick(i) } },
                )
                // Placed after the row in the same Box, so it draws over that row and is
                // positioned against it.
                attached(i)
            }
        }
    }
}

private val MenuDetailWidth = 480.dp
