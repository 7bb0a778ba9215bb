package com.dralevo.aparte.core.common

/** Monotonic time source. */
fun interface MonotonicClock {
    /**
     * Readings never decrease, so differences between them give non-negative intervals.
     */
    fun nanos(): Long
}
