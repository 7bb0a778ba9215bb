package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock

// Bound reference to the clock's epochMillis.
private class MainWallClockEpochMillis(private val receiver: WallClock) : () -> Long {
  /**
   * Reads the clock on every call; no time is captured up front.
   */
  override fun invoke(): Long = receiver.epochMillis()
}
