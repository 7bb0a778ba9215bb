/*
 * Adapts the sherpa-onnx Vad to VadModel: the constructor turns VadSettings into a Silero config
 * fixed at 16 kHz on one CPU thread, and each member forwards to that engine. Closed segments
 * queue inside the engine until poll takes them.
 */
package com.dralevo.aparte.core.vad

import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

/**
 * Implementación sobre el VAD de sherpa-onnx, que corre el modelo silero_vad por debajo.
 */
class SileroVadModel(modelPath: String, settings: VadSettings = VadSettings()) : VadModel {

    private val vad = Vad(
        VadModelConfig.builder()
            .setSileroVadModelConfig(
                SileroVadModelConfig.builder()
                    .setModel(modelPath)
                    .setThreshold(settings.threshold)
                    .setMinSilenceDuration(settings.minSilenceSeconds)
                    .setMinSpeechDuration(settings.minSpeechSeconds)
                    .setMaxSpeechDuration(settings.maxSpeechSeconds)
                    .setWindowSize(settings.windowSize)
                    .build(),
            )
            .setSampleRate(16000)
            .setNumThreads(1)
            .setProvider("cpu")
            .setDebug(false)
            .build(),
    )

    override val speaking: Boolean
        get() = vad.isSpeechDetected()

    override fun acceptWindow(window: FloatArray) = vad.acceptWaveform(window)

    override fun flush() = vad.flush()

    /**
     * Returns one queued segment per call and null once the queue is empty, so callers loop until
     * null; front is read before pop removes it.
     */
    override fun poll(): RawSpeech? {
        if (vad.empty()) return null
        val segment = vad.front()
        vad.pop()
        // The start is converted to Long and stays relative to the audio fed since the last reset.
        return RawSpeech(segment.start.toLong(), segment.samples)
    }

    override fun reset() = vad.reset()

    override fun close() = vad.release()
}
