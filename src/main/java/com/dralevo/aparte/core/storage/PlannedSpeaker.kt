package com.dralevo.aparte.core.storage

/**
 * One speaker about to be written.
 */
data class PlannedSpeaker(
    val key: Int,
    /** The id of an existing speaker, if any. */
    val existingId: Long?,
    val ordinal: Int,
    val colorIndex: Int,
)
