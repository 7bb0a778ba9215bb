package com.dralevo.aparte.core.audio

import kotlin.math.log10
import kotlin.math.max

/**
 * Turns capture frames into a normalized 0…1 level for UI metering.
 *
 * RMS is mapped to decibels between [floorDb] and 0 dB; falling levels decay by
 * [decayPerFrame] per update.
 */
class LevelMeter(
    private val floorDb: Float = -60f,
    private val decayPerFrame: Float = 0.08f,
) {
    var level: Float = 0f
        private set

    /** Update with a new frame; returns the smoothed level. */
    fun update(samples: FloatArray): Float {
        val instant = normalized(rms(samples))
        // Rises at once and falls by at most decayPerFrame per update; level 0.5 followed by
        // silence gives 0.42.
        level = if (instant >= level) instant else max(instant, level - decayPerFrame)
        return level
    }

    fun reset() {
        level = 0f
    }

    private fun normalized(rms: Float): Float {
        if (rms <= 0f) return 0f
        val db = 20f * log10(rms)
        // Example with floor -60 dB: rms 0.1 is -20 dB, which gives 40/60 ≈ 0.67. Full scale and
        // louder clamp to 1.
        return ((db - floorDb) / -floorDb).coerceIn(0f, 1f)
    }

    companion object {
        /** Root-mean-square amplitude of [samples]. */
        fun rms(samples: FloatArray): Float {
            if (samples.isEmpty()) return 0f
            var sum = 0.0
            for (s in samples) sum += s * s
            return kotlin.math.sqrt(sum / samples.size).toFloat()
        }
    }
}
