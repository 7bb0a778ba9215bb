/*
 * Pairs a voice's summary fields with its sealed embedding bytes.
 */
package com.dralevo.aparte.core.storage

/** A stored voice with its embedding still sealed. */
data class StoredVoice(
    val id: Long,
    val name: String,
    val sealed: ByteArray,
    val speechMs: Long,
    val meetings: Int,
    val createdAt: Long,
    val updatedAt: Long,
) {
    val summary: VoiceSummary get() = VoiceSummary(id, name, speechMs, meetings, createdAt, updatedAt)

    /**
     * Compares sealed bytes by content, since ByteArray equality is by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is StoredVoice && summary == other.summary && sealed.contentEquals(other.sealed)

    /**
     * Hashing only the summary stays consistent with equals.
     */
    override fun hashCode(): Int = summary.hashCode()
}
