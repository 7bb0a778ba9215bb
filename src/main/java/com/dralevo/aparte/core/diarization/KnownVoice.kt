package com.dralevo.aparte.core.diarization

/** A known (enrolled) speaker and their voice embedding. */
class KnownVoice(val id: Long, val name: String, val vector: FloatArray)
