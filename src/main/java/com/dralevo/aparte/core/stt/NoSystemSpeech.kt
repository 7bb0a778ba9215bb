package com.dralevo.aparte.core.stt

// The default engine: no speech is ever sent to an OS service.
object NoSystemSpeech : SystemSpeech {
    override val available: Boolean = false

    override fun status(locale: String): SystemSpeechStatus = SystemSpeechStatus.UNAVAILABLE

    /**
     * Always throws, because status reports UNAVAILABLE for every locale.
     */
    override suspend fun install(locale: String, progress: (Float) -> Unit) {
        throw SystemSpeechFailure("system speech transcription is unavailable")
    }
}
