/*
 * Wraps a sherpa-onnx offline transducer recognizer that is built once from the model files in a
 * directory. Whole buffers of 16 kHz samples are then transcribed, each through its own
 * short-lived stream, and WordAssembler turns the token timestamps into timed words. close
 * releases the native recognizer, and transcribe relies on it not having been released yet.
 */
package com.dralevo.aparte.core.stt

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.dralevo.aparte.core.model.LanguageHint
import java.io.File

// Parakeet transducer via sherpa-onnx. One decode per utterance, plus token timestamps;
// int8 model files are preferred when present.
class ParakeetEngine(directory: File, threads: Int = 4) : TranscriptionEngine {
    private val recognizer: OfflineRecognizer

    init {
        // Prefers name.int8.onnx when that file exists and otherwise returns the plain name.onnx
        // path; for example, encoder.int8.onnx wins over encoder.onnx.
        fun file(name: String): String {
            val int8 = File(directory, "$name.int8.onnx")
            return if (int8.exists()) int8.path else File(directory, "$name.onnx").path
        }
        val model =
            OfflineModelConfig.builder()
                .setTransducer(
                    OfflineTransducerModelConfig.builder()
                        .setEncoder(file("encoder"))
                        .setDecoder(file("decoder"))
                        .setJoiner(file("joiner"))
                        .build(),
                )
                .setTokens(File(directory, "tokens.txt").path)
                .setModelType("nemo_transducer")
                .setNumThreads(threads)
                .setProvider("cpu")
                .setDebug(false)
                .build()
        recognizer =
            OfflineRecognizer(
                OfflineRecognizerConfig.builder()
                    .setOfflineModelConfig(model)
                    .setDecodingMethod("greedy_search")
                    .build(),
            )
    }

    override fun transcribe(samples: FloatArray): Transcript {
        // Empty input returns an empty transcript and never creates a native stream.
        if (samples.isEmpty()) return Transcript("", emptyList())
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, SAMPLE_RATE)
            recognizer.decode(stream)
            val result = recognizer.getResult(stream)
            // The clip duration ends the last word; for example, 32,000 samples give 2.0 seconds.
            return Transcript(
                result.text.trim(),
                WordAssembler.words(
                    result.tokens.toList(),
                    result.timestamps.toList(),
                    samples.size.toFloat() / SAMPLE_RATE,
                ),
            )
        } finally {
            // This runs in finally, so the native stream is freed even when decoding throws.
            stream.release()
        }
    }

    override fun close() = recognizer.release()

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
