package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow

/**
 * CRUD seam for stored agents.
 */
interface AgentRepository {
    fun observe(): Flow<List<StoredAgent>>
    suspend fun agents(): List<StoredAgent>
    /**
     * Returns null when no agent has this id.
     */
    suspend fun agent(id: Long): StoredAgent?
    /** Saves a new agent; returns its id. */
    suspend fun create(draft: AgentDraft, now: Long): Long
    /** Overwrites an existing agent's content. */
    suspend fun update(id: Long, draft: AgentDraft, now: Long)
    /** Sets the per-agent enabled switch. */
    suspend fun setEnabled(id: Long, enabled: Boolean, now: Long)
    /**
     * Removes the agent with this id.
     */
    suspend fun delete(id: Long)
}
