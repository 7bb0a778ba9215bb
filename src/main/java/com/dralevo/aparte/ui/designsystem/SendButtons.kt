/*
 * Draws the composer's send button as a fixed-size accent disc with a white up arrow. The click
 * handler is passed through tracked together with the optional element id, and the button is
 * wrapped in a Tooltip only when tooltip text is given.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

object SendButtons {
  /**
   * Diameter of the disc that SendButton draws.
   */
  val Size = 32.dp
  val Compact = 28.dp
}

/** The composer's send button: an up arrow on an accent disc, dimmed while [enabled] is false. */
@Composable
fun SendButton(
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltip: String? = null,
  element: ElementId? = null,
) {
  // Held as a composable lambda so the same button can be emitted bare or as Tooltip content
  // without repeating the modifier chain; clickable comes after clip, so the press indication
  // stays inside the circle.
  val button = @Composable {
    Box(
      modifier
        .size(SendButtons.Size)
        .alpha(if (enabled) 1f else 0.4f)
        .focusRing(CircleShape)
        .clip(CircleShape)
        .background(Mac.colors.accent)
        .clickable(enabled = enabled, role = Role.Button, onClick = tracked(element, onClick))
        .semantics { contentDescription = label },
      contentAlignment = Alignment.Center,
    ) { GlyphIcon(Glyph.ARROW_UP, Color.White, size = 14.dp) }
  }
  // A null tooltip renders the button directly.
  if (tooltip == null) button() else Tooltip(tooltip) { button() }
}
