package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.unit.dp

/** Spacing scale — use these, never magic numbers. */
object Space {
  /**
   * Steps grow by 2 dp up to m, then by 4 dp: 4, 6, 8, 12, 16, 20.
   */
  val xs = 4.dp
  val s = 6.dp
  val m = 8.dp
  val l = 12.dp
  val xl = 16.dp
  val xxl = 20.dp
}
