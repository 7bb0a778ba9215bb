/*
 * Reads and writes sync ledger rows through SyncQueries and turns each row into a LedgerEntry.
 * Every list read goes through toEntry, so rows whose stored type RecordType.of does not recognise
 * are dropped. The per-field keys map is kept in one text column as JSON, written by encode and
 * read back by decode. forget decides whether an entry is deleted outright or kept with the DELETE
 * state.
 */
package com.dralevo.aparte.core.sync

import app.cash.sqldelight.db.QueryResult

import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.SyncQueries
import com.dralevo.aparte.core.storage.db.Sync_record

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The local sync ledger: what is known locally about each synced record.
 */
class Ledger(private val db: AparteDatabase) {
    private val queries: SyncQueries get() = db.syncQueries

    /**
     * Null means either no row with this name or a row whose type is not recognised.
     */
    fun byName(name: String): LedgerEntry? = queries.record(name).executeAsOneOrNull()?.toEntry()
    fun byKey(key: String): LedgerEntry? = queries.recordByKey(key).executeAsOneOrNull()?.toEntry()

    fun children(parent: String): List<LedgerEntry> =
        queries.recordsByParent(parent).executeAsList().mapNotNull { it.toEntry() }

    fun ofType(type: RecordType): List<LedgerEntry> =
        queries.recordsOfType(type.cloud).executeAsList().mapNotNull { it.toEntry() }

    fun all(): List<LedgerEntry> = queries.allRecords().executeAsList().mapNotNull { it.toEntry() }
    fun pending(limit: Long): List<LedgerEntry> =
        queries.pendingRecords(limit).executeAsList().mapNotNull { it.toEntry() }

    fun pendingCount(): Long = queries.pendingCount().executeAsOne()

    /**
     * The argument order must match putRecord's parameters; the keys map goes in as encoded JSON.
     */
    fun put(entry: LedgerEntry) {
        queries.putRecord(
            entry.name,
            entry.type.cloud,
            entry.key,
            entry.parent,
            encode(entry.keys),
            entry.systemFields,
            entry.state.code,
        )
    }

    /**
     * Hands back the query's result as it is, so callers can read what the delete reports.
     */
    fun remove(name: String): QueryResult<Long> = queries.removeRecord(name)

    /**
     * Drops an entry that never reached the cloud; one that did is kept and
     * marked for deletion.
     */
    fun forget(entry: LedgerEntry) {
        // The DELETE copy keeps the same keys and systemFields.
        if (entry.systemFields == null) remove(entry.name) else put(entry.copy(state = EntryState.DELETE))
    }

    private fun Sync_record.toEntry(): LedgerEntry? {
        // An unrecognised type string makes the whole row read as absent, not as an error.
        val type = RecordType.of(type) ?: return null
        return LedgerEntry(name, type, local_key, parent, decode(keys), system_fields, EntryState.of(state))
    }

    // Each field is stored as [hash, time, pending (1 or 0)].
    private fun encode(keys: Map<String, KeyState>): String = JsonObject(
        keys.mapValues { (_, state) ->
            JsonArray(
                listOf(
                    JsonPrimitive(state.hash),
                    JsonPrimitive(state.time),
                    JsonPrimitive(if (state.pending) 1 else 0),
                )
            )
        }
    ).toString()

    /**
     * Any parse failure, such as a missing array element, yields an empty map for the entire
     * entry. For example {"title":["ab",5,1]} gives title = KeyState("ab", 5, true), and any third
     * value other than 1 reads as not pending.
     */
    private fun decode(text: String): Map<String, KeyState> = runCatching {
        Json.parseToJsonElement(text).jsonObject.mapValues { (_, value) ->
            val parts = value.jsonArray
            KeyState(parts[0].jsonPrimitive.content, parts[1].jsonPrimitive.long, parts[2].jsonPrimitive.long == 1L)
        }
    }.getOrDefault(emptyMap())
}
