package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.SpeakerEmbedder
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.stt.TranscriptionEngine
import com.dralevo.aparte.core.vad.SpeechDetector
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads, owns, and releases the speech engines used by recording sessions.
 */
interface SpeechRuntime {
    /** Current readiness of the runtime. */
    val state: StateFlow<SpeechRuntimeState>

    /**
     * Warms the engines in the background.
     */
    fun preload()

    /**
     * Returns the transcription engine for the [language] hint, or null when it is not available.
     */
    suspend fun engine(language: LanguageHint = LanguageHint.AUTO): TranscriptionEngine?

    /**
     * The file names of any models [language] needs that are not yet installed — empty once everything
     * is present. Empty by default.
     */
    suspend fun missing(language: LanguageHint): List<String> = emptyList()

    /**
     * The shared speaker embedder, used to identify who is speaking. Null by default.
     */
    suspend fun embedder(): SpeakerEmbedder? = null

    /**
     * Returns a fresh voice-activity detector.
     */
    fun newDetector(): SpeechDetector

    /** Frees the engines. */
    fun release()
}
