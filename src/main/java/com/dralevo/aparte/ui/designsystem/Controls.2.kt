package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

@Composable
fun PushButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    element: ElementId? = null,
    glyph: Glyph? = null,
) {
    val t = Mac.theme
    val c = t.palette
    val handler = tracked(element, onClick)
    // Shared with clickable so the pressed state drives the fill; indication is null, so that fill
    // change is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = CircleShape
    // Only the prominent branch uses this tint, so destructive has no visible effect on plain
    // buttons.
    val tint = if (destructive) c.red else c.accent
    val fill = when {
        // Pressing dims the tint to 80% opacity rather than darkening it.
        prominent -> if (pressed) tint.copy(alpha = 0.8f) else tint
        t.dark -> Color.White.copy(alpha = if (pressed) 0.28f else 0.18f)
        else -> if (pressed) Color(0xFFE5E5E5) else Color.White
    }
    val labelColor = if (prominent) Color.White else c.controlText
    // Modifier order matters: alpha dims the shadow and border too, clip precedes background so
    // the fill stays circular, and padding after clickable keeps the whole padded area tappable.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .focusRing(shape)
            .shadow(if (t.dark) 0.dp else 0.5.dp, shape)
            .clip(shape)
            .background(fill)
            .border(
                t.contrast.hairline,
                t.contrast.border(if (t.dark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.12f)),
                shape,
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = handler,
            )
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // spacedBy only adds the 5dp gap between children, so a missing glyph leaves no gap.
            if (glyph != null) GlyphIcon(glyph, labelColor, size = 12.dp)
            Label(text, style = t.type.body, color = labelColor, maxLines = 1)
        }
    }
}
