/*
 * Holds one native recognizer handle, opened at construction for one locale, and turns each chunk
 * into a parsed transcript plus the bridge's confidence for that chunk. scored and close share the
 * handle under one lock.
 */
package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.stt.Transcript
import com.dralevo.aparte.core.stt.TranscriptionEngine

/**
 * One Recognizer, pinned to one language.
 *
 * Language identity is scored by the caller running one engine per candidate locale.
 */
class AppleSpeechEngine(
    val locale: String,
    private val bridge: AppleSpeechBridge = NativeAppleSpeechBridge,
) : TranscriptionEngine {
    /**
     * A zero or negative handle makes construction throw with the bridge's error text.
     */
    private var handle: Int = bridge.open(locale).takeIf { it > 0 }
        ?: throw SpeechEngineFailure(bridge.error())

    override val details: Map<String, String>
        get() = mapOf("engine" to "apple", "locale" to locale)

    override fun transcribe(samples: FloatArray): Transcript = scored(samples).transcript

    @Synchronized
    fun scored(samples: FloatArray): ScoredTranscript {
        // Empty input skips the bridge, so it returns even after close.
        if (samples.isEmpty()) return ScoredTranscript(Transcript("", emptyList()), 0.0)
        check(handle > 0) { "engine closed" }
        val raw = bridge.transcribe(handle, samples)
            ?: throw SpeechEngineFailure(bridge.error())
        // Parse gets the chunk length in seconds: 32,000 samples gives 2.0.
        return ScoredTranscript(
            FluidTranscript.parse(raw, samples.size.toFloat() / SAMPLE_RATE),
            bridge.confidence(handle),
        )
    }

    @Synchronized
    override fun close() {
        // Zeroing the handle makes a second close a no-op.
        if (handle > 0) bridge.close(handle)
        handle = 0
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
