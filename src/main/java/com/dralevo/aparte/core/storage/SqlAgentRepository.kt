/*
 * Stores agent definitions in a SQLDelight database and maps its rows to StoredAgent values. Every
 * suspend call runs its query on the injected dispatcher. observe re-runs the all query whenever
 * the table reports a change and maps each result list on that same dispatcher. Writes store
 * booleans as 1/0 and the scope as its enum name, and toAgent turns both back.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.Agent
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Agent repository backed by SQLDelight. */
class SqlAgentRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : AgentRepository {
    private val db = AparteDatabase(driver)
    private val queries get() = db.agentQueries

    /**
     * Emits a fresh list after each change SQLDelight signals for the agent queries, rather than a
     * single snapshot.
     */
    override fun observe(): Flow<List<StoredAgent>> =
        queries.all().asFlow().mapToList(dispatcher).map { rows -> rows.map { it.toAgent() } }

    override suspend fun agents(): List<StoredAgent> =
        withContext(dispatcher) { queries.all().executeAsList().map { it.toAgent() } }

    override suspend fun agent(id: Long): StoredAgent? =
        withContext(dispatcher) { queries.byId(id).executeAsOneOrNull()?.toAgent() }

    /**
     * Both timestamps take the same now value, so a new agent starts with createdAt equal to
     * updatedAt.
     */
    override suspend fun create(draft: AgentDraft, now: Long): Long =
        withContext(dispatcher) {
            db.transactionWithResult {
                queries.insert(
                    name = draft.name,
                    description = draft.description,
                    instructions = draft.instructions,
                    command = draft.command,
                    connection_id = draft.connectionId,
                    model = draft.model,
                    scope = draft.scope.name,
                    max_output_tokens = draft.maxOutputTokens.toLong(),
                    created_at = now,
                    updated_at = now,
                    trigger_text = draft.trigger,
                    automatic = if (draft.automatic) 1L else 0L,
                )
                // This read runs inside the transaction, so the id it returns belongs to the row
                // just inserted, and create returns that id.
                queries.lastId().executeAsOne()
            }
        }

    override suspend fun update(id: Long, draft: AgentDraft, now: Long) {
        withContext(dispatcher) {
            // Leaves enabled and created_at untouched, since neither is passed here; only
            // setEnabled changes the enabled flag.
            queries.update(
                name = draft.name,
                description = draft.description,
                instructions = draft.instructions,
                command = draft.command,
                connection_id = draft.connectionId,
                model = draft.model,
                scope = draft.scope.name,
                max_output_tokens = draft.maxOutputTokens.toLong(),
                trigger_text = draft.trigger,
                automatic = if (draft.automatic) 1L else 0L,
                updated_at = now,
                id = id,
            )
        }
    }

    override suspend fun setEnabled(id: Long, enabled: Boolean, now: Long) {
        // The arguments are positional: the 1/0 flag, then the update time, then the agent id.
        withContext(dispatcher) { queries.setEnabled(if (enabled) 1L else 0L, now, id) }
    }

    override suspend fun delete(id: Long) {
        withContext(dispatcher) { queries.delete(id) }
    }

    /**
     * A stored scope string that matches no AgentScope name falls back to RECENT instead of
     * failing, and any nonzero enabled or automatic value reads as true.
     */
    private fun Agent.toAgent(): StoredAgent = StoredAgent(
        id = id,
        name = name,
        description = description,
        instructions = instructions,
        command = command,
        connectionId = connection_id,
        model = model,
        scope = AgentScope.entries.firstOrNull { it.name == scope } ?: AgentScope.RECENT,
        maxOutputTokens = max_output_tokens.toInt(),
        enabled = enabled != 0L,
        version = version.toInt(),
        createdAt = created_at,
        updatedAt = updated_at,
        trigger = trigger_text,
        automatic = automatic != 0L,
    )
}
