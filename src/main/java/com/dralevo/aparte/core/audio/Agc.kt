package com.dralevo.aparte.core.audio

/**
 * Automatic gain for one channel: quiet speech is brought up towards [targetRms], by at most
 * [maxGain], and the gain follows the level gradually. Audio is never turned down; chunks below
 * [floorRms] leave the gain as it is, so background noise is not chased.
 */
class Agc(
    private val targetRms: Float = 0.1f,
    private val maxGain: Float = 4f,
    private val floorRms: Float = 0.003f,
    private val smoothing: Float = 0.1f,
) {
    private var gain = 1f

    /** A gained copy of [samples], clipped to `[-1, 1]`. */
    fun process(samples: FloatArray): FloatArray {
        val rms = LevelMeter.rms(samples)
        if (rms > floorRms) gain += ((targetRms / rms).coerceIn(1f, maxGain) - gain) * smoothing
        return FloatArray(samples.size) { (samples[it] * gain).coerceIn(-1f, 1f) }
    }
}
