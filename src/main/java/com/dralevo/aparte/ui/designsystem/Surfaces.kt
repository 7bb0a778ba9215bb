package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Per-surface backdrop treatments.
 */
object Surfaces {
  /** HUD/overlay fill (#1E1E1E). */
  val hud = Color(0xFF1E1E1E)
}
