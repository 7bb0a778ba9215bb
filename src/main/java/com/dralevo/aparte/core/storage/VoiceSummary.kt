package com.dralevo.aparte.core.storage

/**
 * A voice profile with the embedding withheld.
 */
data class VoiceSummary(
    val id: Long,
    val name: String,
    val speechMs: Long,
    val meetings: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
