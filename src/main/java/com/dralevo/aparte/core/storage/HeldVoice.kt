package com.dralevo.aparte.core.storage

/**
 * A voice held for a person who has no name yet.
 *
 * [sealed] is the sealed voiceprint; nothing here parses it.
 */
data class HeldVoice(
    val speakerId: Long,
    val sealed: ByteArray,
    /** Milliseconds of speech behind the voiceprint. */
    val speechMs: Long,
    val createdAt: Long,
) {
    // A data class over a byte array cannot let equals fall back to its default, which compares
    // the arrays by reference.
    override fun equals(other: Any?) = other is HeldVoice && speakerId == other.speakerId &&
        speechMs == other.speechMs && createdAt == other.createdAt && sealed.contentEquals(other.sealed)

    /**
     * Leaving sealed out keeps hashing consistent with equals: objects equal by content still
     * share these three fields.
     */
    override fun hashCode(): Int =
        (speakerId.hashCode() * 31 + speechMs.hashCode()) * 31 + createdAt.hashCode()
}
