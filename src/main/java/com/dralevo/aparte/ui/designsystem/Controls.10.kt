package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val MenuRowHighlighted = SemanticsPropertyKey<Boolean>("MenuRowHighlighted")
var SemanticsPropertyReceiver.menuRowHighlighted by MenuRowHighlighted

@Composable
fun TagPill(tag: MenuTag, modifier: Modifier = Modifier) {
    val theme = Mac.theme
    val c = theme.palette
    val toneColor =
        when (tag.tone) {
            TagTone.PURPLE -> c.purple
            TagTone.RED -> c.red
            TagTone.YELLOW -> c.yellow
            TagTone.GREEN -> c.green
        }
    val shape = RoundedCornerShape(4.dp)
    // Clipping comes before the background so the tinted fill follows the rounded corners. The
    // base alpha is 0.3 in dark mode and 0.20 in light mode, then passed through the contrast
    // setting.
    val fillBase = modifier
        .clip(shape)
        .background(toneColor.copy(alpha = theme.contrast.fillAlpha(if (theme.dark) 0.3f else 0.20f)))

    val strokeMod =
        if (theme.contrast.increased) {
            Modifier.border(1.dp, toneColor, shape)
        } else {
            Modifier
        }

    // The padding comes after the border, so the stroke wraps the outer edge and the text sits
    // inside it.
    Box(modifier = fillBase.then(strokeMod).padding(horizontal = 5.dp)) {
        Label(
            text = tag.text,
            style = theme.type.caption.copy(fontWeight = FontWeight.SemiBold),
            color = c.label,
            maxLines = 1,
        )
    }
}

@Composable
private fun MenuSeparator() {
    Box(
        Modifier
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(Mac.colors.separator),
    )
}

@Composable
fun LevelMeterBar(level: Float, modifier: Modifier = Modifier, segments: Int = 12) {
    val c = Mac.colors
    Row(modifier.height(10.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Segment i is lit when level * segments > i. With level 0.5 and 12 segments, 6.0 > i
        // lights indices 0–5. Level 0 lights none, and any level of 1 or more lights all.
        repeat(segments) { i ->
            val on = level * segments > i
            val color =
                when {
                    !on -> c.quaternaryLabel
                    // The last two segments show red and the two before them yellow, so with 12
                    // segments indices 10–11 are red and 8–9 yellow.
                    i >= segments - 2 -> c.red
                    i >= segments - 4 -> c.yellow
                    else -> c.green
                }
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(1.dp))
                    .background(color),
            )
        }
    }
}
