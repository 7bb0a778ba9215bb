package com.dralevo.aparte.core.storage.db

/** A saved voice: the stored embedding of a speaker. */
data class Voice_profile(
    val id: Long,
    val name: String,
    val vector: ByteArray,
    val speech_ms: Long,
    val meetings: Long,
    val created_at: Long,
    val updated_at: Long,
)
