// Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), which no registry serves
// and whose model weights can't be had here. It recognises no language: each stretch of sound in
// the audio becomes one made-up word, spelt from that stretch's pitch (zero crossings) and length,
// and timed where the stretch starts. The text is computed from the audio, never fixed.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.sqrt

class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String) {
    class Builder {
        private var encoder = ""
        private var decoder = ""
        private var joiner = ""
        fun setEncoder(value: String) = apply { encoder = value }
        fun setDecoder(value: String) = apply { decoder = value }
        fun setJoiner(value: String) = apply { joiner = value }
        fun build() = OfflineTransducerModelConfig(encoder, decoder, joiner)
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineModelConfig(val transducer: OfflineTransducerModelConfig, val tokens: String) {
    class Builder {
        private var transducer: OfflineTransducerModelConfig? = null
        private var tokens = ""
        fun setTransducer(value: OfflineTransducerModelConfig) = apply { transducer = value }
        fun setTokens(value: String) = apply { tokens = value }
        /**
         * These four setters ignore their value and return the builder unchanged, whereas
         * sherpa-onnx stores the model type, thread count, provider and debug flag in the config.
         */
        fun setModelType(value: String) = this
        fun setNumThreads(value: Int) = this
        fun setProvider(value: String) = this
        fun setDebug(value: Boolean) = this
        fun build() = OfflineModelConfig(requireNotNull(transducer) { "no transducer config" }, tokens)
    }

    companion object {
        fun builder() = Builder()
    }
}

class OfflineRecognizerConfig(val offlineModelConfig: OfflineModelConfig) {
    class Builder {
        private var model: OfflineModelConfig? = null
        fun setOfflineModelConfig(value: OfflineModelConfig) = apply { model = value }
        /**
         * The decoding method is dropped here, whereas sherpa-onnx keeps it in the recognizer
         * config.
         */
        fun setDecodingMethod(value: String) = this
        fun build() = OfflineRecognizerConfig(requireNotNull(model) { "no model config" })
    }

    companion object {
        fun builder() = Builder()
    }
}

class RecognizerStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = RecognizerResult("", emptyArray(), FloatArray(0))

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class RecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = config.offlineModelConfig
        val files = with(model.transducer) { listOf(encoder, decoder, joiner) } + model.tokens
        files.forEach { require(File(it).isFile) { "missing model file $it" } }
    }

    fun createStream() = RecognizerStream()

    fun decode(stream: RecognizerStream) {
        val frame = stream.sampleRate / 50
        val loud = BooleanArray(stream.samples.size / frame) { i -> rms(stream.samples, i * frame, frame) > LOUD }
        val words = ArrayList<String>()
        val starts = ArrayList<Float>()
        var i = 0
        while (i < loud.size) {
            if (!loud[i]) { i++; continue }
            val first = i
            // A word runs on through gaps shorter than two frames (40 ms).
            while (i < loud.size && (loud[i] || (i + 1 < loud.size && loud[i + 1]))) i++
            if (i - first < 3) continue
            words += word(stream.samples, first * frame, (i - first) * frame)
            starts += first * frame.toFloat() / stream.sampleRate
        }
        stream.result = RecognizerResult(
            words.joinToString(" "),
            words.map { "▁$it" }.toTypedArray(),
            starts.toFloatArray(),
        )
    }

    fun getResult(stream: RecognizerStream): RecognizerResult = stream.result

    /**
     * Does nothing here, whereas sherpa-onnx frees the native recognizer.
     */
    fun release() = Unit

    /** A syllable per 200 ms: the consonant from the pitch, the vowel from the length. */
    private fun word(samples: FloatArray, from: Int, length: Int): String {
        var crossings = 0
        for (k in from + 1 until from + length) if ((samples[k] >= 0f) != (samples[k - 1] >= 0f)) crossings++
        val consonant = CONSONANTS[(crossings * 1000L / length / 5).toInt() % CONSONANTS.length]
        val syllables = 1 + length / 3200
        return (0 until syllables).joinToString("") { "$consonant${VOWELS[(syllables + it) % VOWELS.length]}" }
    }

    private fun rms(samples: FloatArray, from: Int, length: Int): Double {
        var sum = 0.0
        for (k in from until from + length) sum += samples[k] * samples[k]
        return sqrt(sum / length)
    }

    private companion object {
        /** -40 dBFS. */
        const val LOUD = 0.01
        const val CONSONANTS = "bdfgklmnprstvz"
        const val VOWELS = "aeiou"
    }
}
