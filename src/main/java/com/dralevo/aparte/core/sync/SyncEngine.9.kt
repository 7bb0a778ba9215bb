package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.MarkdownMerge
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.Pages
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class SyncEngine(
    private val db: AparteDatabase,
    private val ledger: Ledger,
    private val records: DatabaseRecords,
    private val files: FolderRecords,
    private val notes: NoteRecords,
    private val clock: WallClock,
) : SyncControl {
    private var filesChanged = false
    private var memoryMerge: Pair<String, String>? = null
    private val memoryMerges = mutableListOf<Pair<String, String>>()
    private val held = mutableSetOf<String>()
    private var progress = 0

    /** Stores the cloud's confirmed versions and forgets entries deleted in the cloud. */
    private fun saved(event: CloudEvent.Saved) {
        // Progress counts saved and deleted records alike, so one event can add more than its
        // record count.
        progress += event.records.size + event.deleted.size
        event.records.forEach { record ->
            val entry = ledger.byName(record.name) ?: return@forEach
            // A save confirmation must not revive an entry already queued for deletion.
            if (entry.state != EntryState.DELETE) {
                ledger.put(
                    entry.copy(
                        keys = entry.keys.mapValues { it.value.copy(pending = false) },
                        systemFields = record.systemFields,
                        state = EntryState.IDLE,
                    ),
                )
            }
        }
        event.deleted.forEach(ledger::remove)
    }

    /** Handles a failed save: drops or removes missing records, blocks oversized
     * ones and holds the rest. */
    private fun failed(event: CloudEvent.Failed) {
        val entry = ledger.byName(event.name) ?: return
        when (event.failure) {
            // A missing record that was being deleted needs no further work; any other missing
            // record is treated as deleted remotely.
            CloudFailure.MISSING -> if (entry.state == EntryState.DELETE) {
                ledger.remove(entry.name)
            } else {
                removeRemote(entry.name)
            }
            CloudFailure.TOO_LARGE -> ledger.put(entry.copy(state = EntryState.BLOCKED))
            // Quota and other failures leave the entry's state unchanged and only add its name to
            // the held set.
            CloudFailure.QUOTA, CloudFailure.OTHER -> held += entry.name
        }
    }

    /** Validates an incoming record, merges it with the local copy and records the result. */
    private fun receive(record: CloudRecord, lenient: Boolean): Received {
        val type = RecordType.of(record.type) ?: return Received.REFUSED
        if (!SyncRules.NAME.matches(record.name)) return Received.REFUSED
        val decoded = RecordFields.decode(record.fields, SyncRules.fields(type))
            ?: return Received.REFUSED
        val body = SyncRules.validate(type, decoded.body) ?: return Received.REFUSED
        val key = identity(type, record.name, body) ?: return Received.REFUSED
        val parent = parent(type, key, body)
        // A meeting record is its own meeting; other records are judged by their parent.
        val meeting = if (type == RecordType.MEETING) record.name else parent
        if (meeting != null && ignored(meeting)) return Received.REFUSED
        val named = ledger.byName(record.name)
        // A name already bound to a different key is refused rather than rebinding it.
        if (named != null && named.key != key) return Received.REFUSED
        if (meeting != null && deleted(meeting)) {
            // A child of a deleted meeting is recorded as a DELETE tombstone under a "dup:" key,
            // so it never claims the real key.
            if (named == null) {
                ledger.put(
                    LedgerEntry(
                        record.name, type, "dup:${record.name}", null, emptyMap(),
                        record.systemFields, EntryState.DELETE,
                    ),
                )
            }
            return Received.REFUSED
        }
        // Collect the local changes this record touches; they are cleared once the write succeeds.
        val touched = if (type in DATABASE) records.touched(type, key) else emptyList()
        touched.filter { db.syncQueries.hasChange(it.entity, it.uid).executeAsOne() > 0 }
            .forEach(::collectChange)
        if (type !in DATABASE) collectKey(type, key)
        if (ledger.byName(record.name)?.state == EntryState.DELETE) return Received.REFUSED
        if (ledger.byKey(key)?.state == EntryState.DELETE) return Received.REFUSED

        var target = record.name
        var system = record.systemFields
        var fromServer = true
        ledger.byKey(key)?.let { keyed ->
            if (keyed.name != record.name) {
                // When two names share one key, the lexically smaller name always wins, so every
                // device settles on the same name.
                if (record.name < keyed.name) {
                    // A loser never saved to the cloud has nothing to delete remotely and is
                    // simply dropped.
                    if (keyed.systemFields == null) ledger.remove(keyed.name) else {
                        ledger.put(keyed.copy(key = "dup:${keyed.name}", state = EntryState.DELETE))
                    }
                    ledger.put(
                        LedgerEntry(
                            record.name, type, key, parent, keyed.keys,
                            record.systemFields, keyed.state,
                        ),
                    )
                } else {
                    // The incoming name loses: it is tombstoned and the data stays under the
                    // existing name, with fromServer false so the merged keys are queued again.
                    ledger.put(
                        LedgerEntry(
                            record.name, type, "dup:${record.name}", null, emptyMap(),
                            record.systemFields, EntryState.DELETE,
                        ),
                    )
                    target = keyed.name
                    system = keyed.systemFields
                    fromServer = false
                }
            }
        }

        val entry = ledger.byKey(key)
        val local = (read(type, key) as? Local.Found)?.record?.body
        // Reset before merging so only a memory merge from this record is collected, and only once
        // the write succeeds.
        memoryMerge = null
        val (merged, keys) = merge(type, entry, local, body, decoded.times, fromServer)
        val result = when {
            type in DATABASE -> records.write(type, key, merged, lenient)
            type in NOTES -> notes.write(type, key, merged, lenient)
            else -> files.write(type, key, merged)
        }
        return when (result) {
            WriteResult.PARKED -> park(record)
            WriteResult.DROPPED -> Received.REFUSED
            WriteResult.WRITTEN -> {
                touched.forEach { db.syncQueries.clearChange(it.entity, it.uid) }
                if (type !in DATABASE) filesChanged = true
                memoryMerge?.let(memoryMerges::add)
                // Hashes come from the body read back after writing, so they match what was stored
                // rather than what was sent.
                val after = (read(type, key) as? Local.Found)?.record?.body ?: merged
                val stored = keys.mapValues { it.value.copy(hash = RecordFields.hash(after[it.key] ?: JsonNull)) }
                ledger.put(
                    LedgerEntry(
                        target, type, key, parent, stored, system,
                        if (stored.any { it.value.pending }) EntryState.SAVE else EntryState.IDLE,
                    ),
                )
                Received.APPLIED
            }
        }
    }

    /** Blocks an entry that is waiting to be saved. */
    private fun block(name: String) {
        val entry = ledger.byName(name) ?: return
        if (entry.state == EntryState.SAVE) ledger.put(entry.copy(state = EntryState.BLOCKED))
    }

    private fun merge(
        type: RecordType,
        entry: LedgerEntry?,
        local: Map<String, JsonElement>?,
        incoming: Map<String, JsonElement>,
        incomingTimes: Map<String, Long>,
        fromServer: Boolean,
    ): Pair<Map<String, JsonElement>, Map<String, KeyState>> {
        if (type == RecordType.ATTACHMENT) {
            return wholeRecord(entry, local, incoming, incomingTimes, fromServer)
        }
        val body = linkedMapOf<String, JsonElement>()
        val keys = linkedMapOf<String, KeyState>()
        (incoming.keys + (local?.keys ?: setOf<String>())).forEach { key ->
            val previous = entry?.keys?.get(key)
            val mine = local?.get(key)
            val theirs = incoming[key]
            val theirsAt = incomingTimes[key] ?: 0L
            when {
                // A key the remote lacks keeps the local value; with no ledger state it gets a new
                // pending entry stamped now.
                theirs == null && mine != null -> {
                    body[key] = mine
                    keys[key] = previous ?: KeyState("", clock.epochMillis(), true)
                }
                // A newer local edit wins over the remote value and stays queued.
                mine != null && previous != null && previous.time > theirsAt -> {
                    body[key] = mine
                    keys[key] = previous.copy(pending = true)
                }
                theirs != null -> {
                    body[key] = theirs
                    keys[key] = KeyState("", theirsAt, !fromServer)
                }
            }
        }
        if (type == RecordType.MEMORY) mergeMemory(entry, local, incoming, body, keys)
        if (type == RecordType.PAGE) mergePage(entry, local, incoming, body, keys)
        return body to keys
    }

    private fun wholeRecord(
        entry: LedgerEntry?,
        local: Map<String, JsonElement>?,
        incoming: Map<String, JsonElement>,
        incomingTimes: Map<String, Long>,
        fromServer: Boolean,
    ): Pair<Map<String, JsonElement>, Map<String, KeyState>> {
        // Attachments merge as a whole: local wins only if its newest pending time is strictly
        // later than the newest incoming time, e.g. 2000 against 1500.
        val mine = entry?.keys?.values?.filter { it.pending }?.maxOfOrNull { it.time }
        val theirs = incomingTimes.values.maxOrNull() ?: 0L
        if (local != null && entry != null && mine != null && mine > theirs) {
            return local to entry.keys.mapValues { it.value.copy(pending = true) }
        }
        // The "data" field gets no key state.
        return incoming to incoming.keys.filterNot { it == "data" }.associateWith {
            KeyState("", incomingTimes[it] ?: theirs, !fromServer)
        }
    }

    private fun mergePage(
        entry: LedgerEntry?,
        local: Map<String, JsonElement>?,
        incoming: Map<String, JsonElement>,
        body: MutableMap<String, JsonElement>,
        keys: MutableMap<String, KeyState>,
    ) {
        val mine = RecordFields.text(local?.get("text"))
        val theirs = RecordFields.text(incoming["text"])
        val kept = RecordFields.text(body["text"])
        // Text is merged only when both sides exist, differ and the local text is still pending.
        if (kept == null || mine == null || theirs == null || mine == theirs ||
            entry?.keys?.get("text")?.pending != true
        ) return
        // Locked pages are never unioned; if the chosen text is unlocked, the locked side replaces
        // it.
        if (Pages.isLocked(mine) || Pages.isLocked(theirs)) {
            if (!Pages.isLocked(kept)) {
                body["text"] = JsonPrimitive(if (Pages.isLocked(mine)) mine else theirs)
                keys["text"] = KeyState("", clock.epochMillis(), true)
            }
            return
        }
        // Union the side that was not chosen into the chosen text.
        val other = if (kept == mine) theirs else mine
        val merged = MarkdownMerge.union(kept, other)
        // A merge longer than 600000 characters is discarded and the chosen text stays.
        if (merged != kept && merged.length <= 600000) {
            body["text"] = JsonPrimitive(merged)
            keys["text"] = KeyState("", clock.epochMillis(), true)
        }
    }

}
