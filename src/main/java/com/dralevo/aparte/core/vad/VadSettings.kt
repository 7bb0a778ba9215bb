package com.dralevo.aparte.core.vad

/**
 * Parámetros del detector de actividad de voz. [windowSize] es el bloque (en muestras a 16 kHz) con
 * el que el detector drena el flujo continuo que recibe; 512 son 32 ms a 16 kHz.
 */
data class VadSettings(
    val threshold: Float = 0.5f,
    val minSilenceSeconds: Float = 0.2f,
    val minSpeechSeconds: Float = 0.25f,
    val maxSpeechSeconds: Float = 20f,
    val windowSize: Int = 512,
)
