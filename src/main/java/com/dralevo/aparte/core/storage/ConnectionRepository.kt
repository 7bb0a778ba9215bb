/*
 * Declares suspending ways to add, update, look up by id and remove stored connections, plus a
 * Flow for watching them.
 */
package com.dralevo.aparte.core.storage

import kotlinx.coroutines.flow.Flow

// Access to saved connections.
interface ConnectionRepository {
    suspend fun add(connection: NewConnection): StoredConnection

    suspend fun update(connection: StoredConnection)

    suspend fun connection(id: Long): StoredConnection?

    suspend fun connections(): List<StoredConnection>

    /**
     * Flow counterpart of connections(), for callers that watch changes.
     */
    fun observeConnections(): Flow<List<StoredConnection>>

    suspend fun remove(id: Long)
}
