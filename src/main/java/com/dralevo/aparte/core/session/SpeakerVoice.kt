package com.dralevo.aparte.core.session

/**
 * One voice: an embedding vector plus the speech milliseconds it represents.
 */
class SpeakerVoice(val vector: FloatArray, val speechMs: Long)
