package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

/**
 * Compact is 4 dp smaller than Size, 28 dp against 32 dp.
 */
object SendButtons {
  val Size = 32.dp
  val Compact = 28.dp
}

/**
 * The round send button of a chat composer: an up arrow on the accent while it can send, greyed
 * while it can't. [label] is its accessible name; [tooltip], when given, shows on hover. A click
 * is tracked at [element].
 */
@Composable
fun SendButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  size: Dp = SendButtons.Size,
  label: String? = null,
  tooltip: String? = null,
  element: ElementId? = null,
) {
  val c = Mac.colors
  val handler = tracked(element, onClick)
  val fill = if (enabled) c.accent else c.label.copy(alpha = Mac.contrast.fillAlpha(0.10f))
  val button = @Composable {
    Box(
      modifier
        .size(size)
        .clip(CircleShape)
        .background(fill)
        .clickable(enabled = enabled, onClick = handler)
        .semantics {
          role = Role.Button
          label?.let { contentDescription = it }
        },
      contentAlignment = Alignment.Center,
    ) {
      GlyphIcon(Glyph.ARROW_UP, if (enabled) Mac.contrast.readableOn(c.accent) else c.tertiaryLabel, size = size / 2)
    }
  }
  if (tooltip != null) Tooltip(tooltip) { button() } else button()
}
