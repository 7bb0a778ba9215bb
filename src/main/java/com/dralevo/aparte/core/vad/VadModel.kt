package com.dralevo.aparte.core.vad

/**
 * Abstracción sobre el motor VAD por debajo (el Vad de sherpa-onnx en [SileroVadModel]). Es la
 * única costura que toca el modelo: todo el estado de ventaneo, el reloj y el preroll vive fuera.
 */
interface VadModel : AutoCloseable {
    /** Debe ser exactamente [WindowedSpeechDetector.windowSize] muestras, mono, `[-1, 1]`. */
    fun acceptWindow(window: FloatArray)

    /** Drena los segmentos ya cerrados, en orden, con [RawSpeech.start] relativo al flujo alimentado. */
    fun poll(): RawSpeech?

    /** `true` si el modelo está dentro de un segmento en este momento. */
    val speaking: Boolean

    /** Fuerza al modelo a cerrar cualquier segmento en curso y emitirlo vía [poll]. */
    fun flush()

    /** Descarta todo el estado del motor VAD, listo para arrancar otra sesión. */
    fun reset()
}
