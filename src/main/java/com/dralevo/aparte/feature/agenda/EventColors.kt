package com.dralevo.aparte.feature.agenda

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The colours one event gets: its fill, its strips, and the foreground that reads over that fill.
 */
@Immutable
data class EventColors(
  val fill: Color,
  val strips: List<Color>,
  val text: Color,
)
