package com.dralevo.aparte.core.storage

/**
 * Speech-rate inputs: characters spoken, number of segments counted, and their summed
 * duration in milliseconds.
 */
data class SpeechRate(val chars: Long, val segments: Long, val durationMs: Long)
