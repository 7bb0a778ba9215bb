package com.dralevo.aparte.core.common

/**
 * Calendar time, as opposed to the elapsed time of [MonotonicClock].
 */
fun interface WallClock {
  /** Milliseconds since the Unix epoch. */
  fun epochMillis(): Long
}
