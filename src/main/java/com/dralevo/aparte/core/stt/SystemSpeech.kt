package com.dralevo.aparte.core.stt

// OS speech-recognition seam: availability, per-locale status and model installation.
interface SystemSpeech {
    val available: Boolean

    /**
     * Takes a locale string like those that SpeechLocale.of returns.
     */
    fun status(locale: String): SystemSpeechStatus

    suspend fun install(locale: String, progress: (Float) -> Unit)
}
