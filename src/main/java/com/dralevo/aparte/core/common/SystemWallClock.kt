/*
 * Reads the system clock as epoch milliseconds, the time source used for calendar display.
 */
package com.dralevo.aparte.core.common

import kotlin.time.Clock

object SystemWallClock : WallClock {
  override fun epochMillis(): Long = Clock.System.now().toEpochMilliseconds()
}
