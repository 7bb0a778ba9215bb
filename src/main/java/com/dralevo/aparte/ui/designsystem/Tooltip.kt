package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * The bubble itself, used by the desktop [Tooltip] wrapper.
 * About:
 * 2b2b2b (dark) or f7f7f7 (light) / label-colored caption text / radius 5 / 6dp drop shadow.
 * Width-clamped so a long label wraps instead of stretching across the window.
 */
@Composable
fun TooltipBubble(text: String) {
    val mac = Mac.theme
    // One shape is shared by the shadow, background and border so their rounded corners line up
    // exactly.
    val shape = RoundedCornerShape(5.dp)
    // Order matters: the shadow comes before the background so it draws outside the fill, and
    // padding comes after the width cap, so the 280dp includes the padding.
    Box(
        Modifier
            // Hidden from screen readers entirely.
            .clearAndSetSemantics {}
            .shadow(elevation = 6.dp, shape = shape)
            .background(if (mac.dark) Color(0xFF2B2B2B) else Color(0xFFF7F7F7), shape)
            .border(mac.contrast.hairline, mac.contrast.border(mac.palette.separator), shape)
            // Cap the width so a long label WRAPS instead of stretching across the window.
            .widthIn(max = 280.dp)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Past four lines the label is cut short, so the bubble stays compact even with very long
        // text.
        Label(text, mac.type.caption, mac.palette.label, maxLines = 4)
    }
}
