// Stand-in for sherpa-onnx's voice activity detector (com.k2fsa.sherpa.onnx), which no registry
// serves. No model is run: a window counts as speech when its energy passes the configured
// threshold, and segments open and close after the configured speech and silence durations.
package com.k2fsa.sherpa.onnx

import kotlin.math.log10
import kotlin.math.sqrt

class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val maxSpeechDuration: Float,
    val windowSize: Int,
) {
    class Builder {
        private var model = ""
        private var threshold = 0.5f
        private var minSilenceDuration = 0.25f
        private var minSpeechDuration = 0.25f
        private var maxSpeechDuration = 20f
        private var windowSize = 512
        fun setModel(value: String) = apply { model = value }
        fun setThreshold(value: Float) = apply { threshold = value }
        fun setMinSilenceDuration(value: Float) = apply { minSilenceDuration = value }
        fun setMinSpeechDuration(value: Float) = apply { minSpeechDuration = value }
        fun setMaxSpeechDuration(value: Float) = apply { maxSpeechDuration = value }
        fun setWindowSize(value: Int) = apply { windowSize = value }
        fun build() = SileroVadModelConfig(model, threshold, minSilenceDuration, minSpeechDuration, maxSpeechDuration, windowSize)
    }

    companion object {
        fun builder() = Builder()
    }
}

class VadModelConfig(val sileroVadModelConfig: SileroVadModelConfig, val sampleRate: Int) {
    class Builder {
        private var silero: SileroVadModelConfig? = null
        private var sampleRate = 16000
        fun setSileroVadModelConfig(value: SileroVadModelConfig) = apply { silero = value }
        fun setSampleRate(value: Int) = apply { sampleRate = value }
        fun setNumThreads(value: Int) = this
        fun setProvider(value: String) = this
        fun setDebug(value: Boolean) = this
        fun build() = VadModelConfig(requireNotNull(silero) { "no silero config" }, sampleRate)
    }

    companion object {
        fun builder() = Builder()
    }
}

/** A closed speech segment: [start] counts samples since the last reset. */
class VadSegment(val start: Int, val samples: FloatArray)

class Vad(config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val minSpeech = (silero.minSpeechDuration * config.sampleRate).toInt()
    private val minSilence = (silero.minSilenceDuration * config.sampleRate).toInt()
    private val maxSpeech = (silero.maxSpeechDuration * config.sampleRate).toInt()
    private val closed = ArrayDeque<VadSegment>()
    private val open = ArrayList<Float>()
    private var openStart = 0
    private var voicedEnd = 0
    private var position = 0
    private var voicedCount = 0
    private var speaking = false

    init {
        require(java.io.File(silero.model).isFile) { "missing VAD model ${silero.model}" }
    }

    fun acceptWaveform(samples: FloatArray) {
        val voiced = level(samples) > silero.threshold
        if (voiced) {
            if (open.isEmpty()) openStart = position
            voicedEnd = position + samples.size
            voicedCount += samples.size
        }
        if (open.isNotEmpty() || voiced) samples.forEach(open::add)
        position += samples.size
        if (voicedCount >= minSpeech) speaking = true
        when {
            open.isEmpty() -> Unit
            // Silence long enough ends a segment, or drops a start too short to count.
            position - voicedEnd >= minSilence -> if (speaking) close() else drop()
            // A run past the longest segment is cut there, and speech goes on in a new one.
            speaking && open.size >= maxSpeech -> {
                close()
                openStart = position
                voicedEnd = position
                speaking = true
            }
        }
    }

    fun isSpeechDetected(): Boolean = speaking

    fun flush() {
        if (speaking) close() else drop()
    }

    fun empty(): Boolean = closed.isEmpty()

    fun front(): VadSegment = closed.first()

    fun pop() {
        closed.removeFirst()
    }

    fun reset() {
        closed.clear()
        drop()
        position = 0
    }

    fun release() = reset()

    /** Closes the open segment after its last voiced window. */
    private fun close() {
        val length = (voicedEnd - openStart).coerceIn(0, open.size)
        if (length > 0) closed.addLast(VadSegment(openStart, FloatArray(length) { open[it] }))
        drop()
    }

    private fun drop() {
        open.clear()
        voicedCount = 0
        speaking = false
    }

    /** The window's loudness mapped to 0..1: -60 dBFS and below is 0, -20 dBFS and above is 1. */
    private fun level(samples: FloatArray): Float {
        if (samples.isEmpty()) return 0f
        val rms = sqrt(samples.fold(0.0) { sum, s -> sum + s * s } / samples.size)
        if (rms <= 0.0) return 0f
        return ((20 * log10(rms) + 60) / 40).toFloat().coerceIn(0f, 1f)
    }
}
