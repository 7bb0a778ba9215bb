package com.dralevo.aparte.core.audio

/**
 * Fixed-capacity sample ring addressed by absolute sample position.
 */
class FloatRing(val capacity: Int) {

    private val data = FloatArray(capacity)

    /** One past the newest sample. Positions are total samples, so this only grows. */
    var end = 0L
        private set

    /** Oldest sample still held; anything before it has been overwritten. */
    val start: Long get() = maxOf(0L, end - capacity)

    fun append(samples: FloatArray) {
        for (s in samples) {
            // Once end passes capacity, this overwrites the oldest sample and start moves forward
            // with it.
            data[slot(end)] = s
            end++
        }
    }

    /**
     * Samples in `[from, to)`, clipped to what is held. Returns an empty array when
     * nothing is.
     */
    fun slice(from: Long, to: Long): FloatArray {
        val f = maxOf(from, start)
        val t = minOf(to, end)
        if (t <= f) return FloatArray(0)
        // f is never below end minus capacity, so the length fits in capacity and toInt is exact.
        return FloatArray((t - f).toInt()) { data[slot(f + it)] }
    }

    /**
     * Example: with capacity 4, position 9 lands in slot 1.
     */
    private fun slot(i: Long): Int = (i % capacity).toInt()
}
