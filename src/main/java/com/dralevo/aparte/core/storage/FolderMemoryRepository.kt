package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow

/** Reading a folder's memory, and replacing it with a recorded, reversible step. */
interface FolderMemoryRepository {
    fun observe(): Flow<List<FolderMemory>>
    suspend fun all(): List<FolderMemory>
    /**
     * Null when the folder has no memory stored.
     */
    suspend fun memory(groupId: Long): FolderMemory?

    /** Replaces the memory and records the prior one as a reversible step; returns whether it saved. */
    suspend fun save(groupId: Long, text: String, summary: String, sourceHash: String?, change: String, now: Long): Boolean
    /** Updates the stored source fingerprint, leaving the stored text alone. */
    suspend fun touch(groupId: Long, sourceHash: String?)

    /**
     * Each entry holds the text and summary it replaced, and its id is what undo takes.
     */
    suspend fun versions(groupId: Long): List<FolderMemoryVersion>
    /** Restores one earlier revision. */
    suspend fun undo(versionId: Long): Boolean

    suspend fun regenerate(groupId: Long)
}
