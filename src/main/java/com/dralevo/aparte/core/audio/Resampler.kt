package com.dralevo.aparte.core.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Windowed-sinc resampler from the device's native rate to 16 kHz mono.
 * Pure Kotlin, JVM-safe; [downmix] is the front half of the same conversion.
 */
class Resampler(
    private val inRate: Int,
    private val outRate: Int = 16_000,
    private val halfTaps: Int = 32,
) {
    /**
     * Input samples per output sample, e.g. 48,000 / 16,000 = 3.0.
     */
    private val step = inRate.toDouble() / outRate
    // anti-alias: cut off at the lower of the two Nyquist rates
    private val cutoff = min(1.0, outRate.toDouble() / inRate) * 0.95

    private var history = FloatArray(0)
    private var position = 0.0

    fun process(input: FloatArray): FloatArray {
        // Equal rates pass through as a copy and leave history and position untouched.
        if (inRate == outRate) return input.copyOf()
        val buffer = history + input
        // Upper bound on outputs this call; the trailing copyOf trims to the count written.
        val estimate = ((buffer.size - position) / step).toInt() + 1
        val out = FloatArray(max(estimate, 0))
        var written = 0
        // the kernel needs halfTaps samples ahead of the read position
        while (position + halfTaps < buffer.size) {
            out[written++] = interpolate(buffer, position)
            position += step
        }
        // Keep halfTaps samples behind the read position for the next call's left tail, then
        // rebase position by what was dropped.
        val consumed = max(0, floor(position).toInt() - halfTaps)
        history = buffer.copyOfRange(consumed, buffer.size)
        position -= consumed
        return out.copyOf(written)
    }

    private fun interpolate(buffer: FloatArray, t: Double): Float {
        val center = floor(t).toInt()
        var sum = 0.0
        for (i in (center - halfTaps + 1)..(center + halfTaps)) {
            // Taps past either end of the buffer count as silence.
            if (i !in buffer.indices) continue
            val x = t - i
            // The cutoff factor keeps passband gain near 1 once the band is narrowed.
            sum += buffer[i] * cutoff * sinc(cutoff * x) * blackman(x)
        }
        return sum.toFloat()
    }

    private fun sinc(x: Double): Double =
        if (abs(x) < 1e-9) 1.0 else sin(PI * x) / (PI * x)

    private fun blackman(x: Double): Double {
        if (abs(x) >= halfTaps) return 0.0
        val r = x / halfTaps
        return 0.42 + 0.5 * cos(PI * r) + 0.08 * cos(2.0 * PI * r)
    }

    companion object {
        /** Interleaved frames averaged to mono. */
        fun downmix(interleaved: FloatArray, channels: Int): FloatArray {
            // Returns the same array, not a copy.
            if (channels <= 1) return interleaved
            // A trailing partial frame is dropped, e.g. 7 stereo samples give 3 frames.
            val frames = interleaved.size / channels
            return FloatArray(frames) { f ->
                var sum = 0f
                for (c in 0 until channels) sum += interleaved[f * channels + c]
                sum / channels
            }
        }
    }
}
