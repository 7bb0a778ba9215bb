// Stand-in for sherpa-onnx's speaker-embedding extractor (com.k2fsa.sherpa.onnx), which no
// registry serves. No model is run: the embedding is the voice's average spectrum over [BANDS]
// log-spaced bands, in decibels about its own mean, so voices of different pitch and timbre give
// different vectors and one voice gives the same vector each time.
package com.k2fsa.sherpa.onnx

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin

class SpeakerEmbeddingExtractorConfig(val model: String) {
    class Builder {
        private var model = ""
        fun setModel(value: String) = apply { model = value }
        fun setNumThreads(value: Int) = this
        fun setProvider(value: String) = this
        fun setDebug(value: Boolean) = this
        fun build() = SpeakerEmbeddingExtractorConfig(model)
    }

    companion object {
        fun builder() = Builder()
    }
}

class EmbeddingStream {
    internal val samples = ArrayList<Float>()
    internal var sampleRate = 16000
    internal var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        samples.forEach(this.samples::add)
    }

    fun inputFinished() {
        finished = true
    }

    fun release() = samples.clear()
}

class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
    init {
        require(java.io.File(config.model).isFile) { "missing speaker model ${config.model}" }
    }

    val dim: Int get() = BANDS

    fun createStream() = EmbeddingStream()

    fun isReady(stream: EmbeddingStream): Boolean = stream.finished && stream.samples.size >= FRAME

    fun compute(stream: EmbeddingStream): FloatArray {
        val bins = FRAME / 2
        val hz = stream.sampleRate.toDouble() / FRAME
        // Each DFT bin up to 4 kHz falls in one band; band edges run from 80 Hz to 4 kHz,
        // wide enough that every band holds a bin.
        val band = IntArray(bins) { k ->
            val f = k * hz
            if (f < LOW || f >= HIGH) -1 else (ln(f / LOW) / ln(HIGH / LOW) * BANDS).toInt()
        }
        val power = DoubleArray(BANDS)
        val frame = DoubleArray(FRAME)
        var start = 0
        while (start + FRAME <= stream.samples.size) {
            for (i in 0 until FRAME) frame[i] = stream.samples[start + i] * WINDOW[i]
            for (k in 1 until bins) {
                if (band[k] < 0) continue
                var re = 0.0
                var im = 0.0
                for (i in 0 until FRAME) {
                    val j = (i * k) % FRAME
                    re += frame[i] * COS[j]
                    im -= frame[i] * SIN[j]
                }
                power[band[k]] += re * re + im * im
            }
            start += FRAME / 2
        }
        val db = DoubleArray(BANDS) { 10 * ln(power[it] + 1e-9) / ln(10.0) }
        val mean = db.average()
        return FloatArray(BANDS) { (db[it] - mean).toFloat() }
    }

    fun release() = Unit

    private companion object {
        const val BANDS = 16
        const val FRAME = 512
        const val LOW = 80.0
        const val HIGH = 4000.0
        val COS = DoubleArray(FRAME) { cos(2 * PI * it / FRAME) }
        val SIN = DoubleArray(FRAME) { sin(2 * PI * it / FRAME) }
        val WINDOW = DoubleArray(FRAME) { 0.5 - 0.5 * cos(2 * PI * it / (FRAME - 1)) }
    }
}
