package com.dralevo.aparte.feature.notes

/** Manages the files attached to a notebook page: pick, add, open. */
interface NoteAttachments {
    suspend fun pick(pageId: Long): List<String>

    suspend fun add(pageId: Long, paths: List<String>): List<String>

    fun open(pageId: Long, name: String)

    /** Copies an attachment. No-op by default. */
    fun copy(pageId: Long, name: String) {}

    /**
     * Returns null unless an implementation overrides it, so callers must handle a size that is
     * unknown.
     */
    suspend fun size(pageId: Long, name: String): Long? = null

    /** Raw bytes of an attachment. Null by default. */
    suspend fun bytes(pageId: Long, name: String): ByteArray? = null
}
