/*
 * Keeps voice profiles and held voices in memory. Profiles sit in an immutable list inside a
 * MutableStateFlow, and each write replaces the whole list, so collectors of observe() get each
 * new snapshot. Held voices live in a separate insertion-ordered map keyed by speaker id, which is
 * not observed.
 */
package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** In-memory voice profile store; voices are ordered by lowercased name, then id. */
class MemoryVoiceProfileStore : VoiceProfileStore {
    private val rows = MutableStateFlow<List<StoredVoice>>(emptyList())
    /**
     * Ids start at 1 and only grow, so a deleted id is not handed out again, even after deleteAll.
     */
    private var next = 1L

    override suspend fun voices(): List<StoredVoice> = rows.value.sortedWith(compareBy({ it.name.lowercase() }, { it.id }))

    override fun observe(): Flow<List<VoiceSummary>> = rows.map { list -> list.sortedWith(compareBy({ it.name.lowercase() }, { it.id })).map { it.summary } }

    override suspend fun byId(id: Long): StoredVoice? = rows.value.firstOrNull { it.id == id }

    /**
     * Only the query is trimmed, not stored names; with duplicates the lowest id wins, e.g. "Ana"
     * id 3 and "ana" id 5 give id 3.
     */
    override suspend fun byName(name: String): StoredVoice? =
        rows.value.filter { it.name.equals(name.trim(), ignoreCase = true) }.minByOrNull { it.id }

    /**
     * A new row starts with meetings 1 and identical created and updated times.
     */
    override suspend fun insert(name: String, sealed: ByteArray, speechMs: Long, now: Long): Long {
        val id = next++
        rows.value = rows.value + StoredVoice(
            id,
            name,
            sealed,
            speechMs,
            1,
            now,
            now,
        )
        return id
    }

    override suspend fun update(id: Long, sealed: ByteArray, speechMs: Long, meetings: Int, now: Long) {
        // An id that matches no row leaves the contents unchanged.
        rows.value = rows.value.map {
            if (it.id == id) {
                it.copy(
                    sealed = sealed,
                    speechMs = speechMs,
                    meetings = meetings,
                    updatedAt = now,
                )
            } else {
                it
            }
        }
    }

    override suspend fun rename(id: Long, name: String, now: Long) {
        rows.value = rows.value.map { if (it.id == id) it.copy(name = name, updatedAt = now) else it }
    }

    override suspend fun delete(id: Long) {
        rows.value = rows.value.filterNot { it.id == id }
    }

    override suspend fun deleteAll() { rows.value = emptyList() }

    override suspend fun count(): Int = rows.value.size

    private val holds = linkedMapOf<Long, HeldVoice>()

    override suspend fun hold(speakerId: Long, sealed: ByteArray, speechMs: Long, now: Long) {
        // Holding again for the same speaker replaces the earlier entry.
        holds[speakerId] = HeldVoice(speakerId, sealed, speechMs, now)
    }

    override suspend fun held(speakerId: Long): HeldVoice? = holds[speakerId]

    override suspend fun letGo(speakerId: Long) { holds.remove(speakerId) }

    /**
     * Drops entries created strictly before at; one created exactly at at is kept.
     */
    override suspend fun letGoBefore(at: Long) { holds.values.removeAll { it.createdAt < at } }

    override suspend fun letGoAll() { holds.clear() }

    override suspend fun heldCount(): Int = holds.size
}
