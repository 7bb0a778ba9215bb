package com.dralevo.aparte.core.storage

/**
 * The local full-text index over pages.
 */
interface NoteIndexStore {
    /** page_id → the `updated_at` it was last indexed at. */
    suspend fun indexed(): Map<Long, Long>

    /** Replaces one page's chunk set. */
    suspend fun replace(pageId: Long, updatedAt: Long, chunks: List<NoteChunk>)

    /**
     * Removes one page and its chunks from the index; unlike replace, it takes no updatedAt to
     * record.
     */
    suspend fun forget(pageId: Long)

    /** Top-[limit] chunks for a match expression. */
    suspend fun search(match: String, limit: Int): List<NoteHit>

    /** Number of chunk rows currently indexed. */
    suspend fun count(): Long
}
