package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.dp

/**
 * Compact is 4 dp smaller than Size, 28 dp against 32 dp.
 */
object SendButtons {
  val Size = 32.dp
  val Compact = 28.dp
}
