package com.dralevo.aparte.feature.meeting

/**
 * Uma referência à transcrição: o número da citação, o segmento e o início do trecho em milissegundos.
 */
data class Citation(val seq: Int, val segmentId: Long, val startMs: Long)
