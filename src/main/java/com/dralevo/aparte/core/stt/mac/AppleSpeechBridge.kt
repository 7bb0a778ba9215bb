package com.dralevo.aparte.core.stt.mac

/**
 * Calls into Apple's speech recognition.
 */
interface AppleSpeechBridge {
    /** Install status of [locale]. */
    fun status(locale: String): Int

    fun install(locale: String): Int

    fun installProgress(job: Int): Double

    /**
     * A result of zero or less is treated as failure, with the reason in [error].
     */
    fun open(locale: String): Int

    fun error(): String

    fun transcribe(handle: Int, samples: FloatArray): String?

    fun confidence(handle: Int): Double

    fun close(handle: Int)
}
