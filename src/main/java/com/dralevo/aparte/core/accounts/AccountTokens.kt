/*
 * Encodes StoredTokens as a JSON string kept in the SecretStore under a SecretRef, and load
 * decodes that string again.
 */
package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.secrets.SecretStore
import kotlinx.serialization.json.Json

/**
 * Reads and writes [StoredTokens] as JSON in the [SecretStore].
 */
class AccountTokens(private val store: SecretStore) {

    /**
     * This lets stored JSON with fields StoredTokens lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun save(ref: SecretRef, tokens: StoredTokens) {
        store.put(ref, json.encodeToString(StoredTokens.serializer(), tokens))
    }

    suspend fun load(ref: SecretRef): StoredTokens? {
        val stored = store.get(ref) ?: return null
        // A decode failure returns null, the same result as a missing entry.
        return runCatching { json.decodeFromString(StoredTokens.serializer(), stored) }.getOrNull()
    }

    suspend fun delete(ref: SecretRef) {
        store.delete(ref)
    }
}
