package com.dralevo.aparte.core.common

import kotlin.time.TimeSource

/**
 * The monotonic clock, measured from when this object is first initialised.
 */
object TimeSourceClock : MonotonicClock {
  private val origin = TimeSource.Monotonic.markNow()

  /**
   * Never decreases, and is only comparable within one process.
   */
  override fun nanos(): Long = origin.elapsedNow().inWholeNanoseconds
}
