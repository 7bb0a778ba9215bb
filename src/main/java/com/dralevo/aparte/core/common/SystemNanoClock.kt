/*
 * MonotonicClock backed by System.nanoTime, whose readings only measure elapsed intervals.
 */
package com.dralevo.aparte.core.common

object SystemNanoClock : MonotonicClock {
    override fun nanos(): Long = System.nanoTime()
}
