package com.dralevo.aparte.core.vad

/**
 * Detector de actividad de voz con estado. Se alimenta con los samples mono 16 kHz crudos y emite
 * segmentos de voz ya recortados. Los adaptadores concretos (p. ej. [WindowedSpeechDetector])
 * delegan el modelo a [VadModel].
 */
interface SpeechDetector : AutoCloseable {
    /** Alimenta samples en orden y devuelve los [SpeechSegment]s completos emitidos en esta llamada. */
    fun accept(samples: FloatArray): List<SpeechSegment>

    /** Cierra y emite el segmento en curso y resetea el estado. */
    fun flush(): List<SpeechSegment>

    /** `true` mientras un segmento de voz está en curso. */
    val speaking: Boolean

    /** Indice de muestra donde empezó el segmento en curso, o null si no se está hablando. */
    val speechStartSample: Long? get() = null
}
