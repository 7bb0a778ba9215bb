/*
 * Declares the suspending storage contract for voice profiles, which take and return embeddings
 * only as sealed bytes, plus a second set of held voices keyed by speaker id.
 */
package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow

/** The voice profile store. Embeddings in here are sealed. */
interface VoiceProfileStore {
    suspend fun voices(): List<StoredVoice>
    /**
     * Unlike voices, this emits summaries, so sealed embeddings never travel through the flow.
     */
    fun observe(): Flow<List<VoiceSummary>>
    suspend fun byId(id: Long): StoredVoice?
    suspend fun byName(name: String): StoredVoice?
    suspend fun insert(name: String, sealed: ByteArray, speechMs: Long, now: Long): Long
    suspend fun update(id: Long, sealed: ByteArray, speechMs: Long, meetings: Int, now: Long)
    suspend fun rename(id: Long, name: String, now: Long)
    suspend fun delete(id: Long)
    suspend fun deleteAll()

    suspend fun count(): Int

    suspend fun hold(speakerId: Long, sealed: ByteArray, speechMs: Long, now: Long)
    suspend fun held(speakerId: Long): HeldVoice?
    suspend fun letGo(speakerId: Long)
    suspend fun letGoBefore(at: Long)
    suspend fun letGoAll()
    suspend fun heldCount(): Int
}
