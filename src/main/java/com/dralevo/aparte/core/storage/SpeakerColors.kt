package com.dralevo.aparte.core.storage

/** Maps speaker ordinals onto a fixed palette of [COUNT] colors. */
object SpeakerColors {
    /**
     * Default count for of: ordinals 1..8 map to indices 0..7, and 9 wraps back to 0.
     */
    const val COUNT = 8

    /**
     * Map a cluster ordinal onto the color index space 0 until [count], wrapping
     * around: `1 -> 0`, `count -> count - 1`, `count + 1 -> 0`, etc.
     * Pure `(ordinal - 1) mod count`, always non-negative.
     */
    fun of(ordinal: Int, count: Int = COUNT): Int = (ordinal - 1).mod(count)
}
