package com.dralevo.aparte.core.common

/**
 * Observação de carga de uma fila viva.
 *
 * `pendingFinals` = trechos finais pendentes; `oldestFinalWaitMs` = espera do
 * trecho final mais antigo.
 */
data class QueueLoad(
    val pendingFinals: Int = 0,
    val pendingProvisionals: Int = 0,
    val oldestFinalWaitMs: Long = 0,
    val delayed: Boolean = false,
    val peakFinals: Int = 0,
    val peakWaitMs: Long = 0,
    val everDelayed: Boolean = false,
)
