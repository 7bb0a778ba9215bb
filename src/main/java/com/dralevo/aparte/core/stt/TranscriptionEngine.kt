package com.dralevo.aparte.core.stt

import com.dralevo.aparte.core.model.LanguageHint

// Speech-to-text seam.
interface TranscriptionEngine : AutoCloseable {
    /**
     * With the defaults, forLanguage and forMeeting return this same engine, so closing their
     * result closes this one.
     */
    fun transcribe(samples: FloatArray): Transcript

    /** An engine pointed at another language; by default this engine itself. */
    fun forLanguage(language: LanguageHint): TranscriptionEngine = this

    /** The meeting-grade engine; by default this engine itself. */
    fun forMeeting(): TranscriptionEngine = this

    /** Settings that describe the engine; empty by default. */
    val details: Map<String, String>
        get() = emptyMap()
}
