package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.serialization.json.JsonElement

class SyncEngine(
    private val clock: WallClock,
    private val db: AparteDatabase,
    private val ledger: Ledger,
    private val records: DatabaseRecords,
    private val files: FolderRecords,
    private val notes: NoteRecords,
) : SyncControl {
    /**
     * Names of attachments whose data was unavailable; outgoing skips them.
     */
    private val held: MutableSet<String> = HashSet()

    private suspend fun collect() {
        // Each collected change is cleared, so the queue drains in batches of 500 until empty;
        // changes requeued for meeting children are picked up by later batches.
        while (true) {
            val done = withDb {
                val batch = db.syncQueries.changes(500).executeAsList()
                batch.forEach { collectChange(Change(it.entity, it.uid)) }
                batch.isEmpty()
            }
            if (done) break
        }
        // Folder records: every key present now, plus ledger keys that have
        // disappeared since.
        withDb {
            files.snapshot {
                for (type in files.types) {
                    val keys = files.keys(type).toSet()
                    keys.forEach { collectKey(type, it) }
                    // These keys are read as missing, so collectKey forgets their entries; "dup:"
                    // keys are left alone.
                    ledger.ofType(type).filter { it.key !in keys && !it.key.startsWith("dup:") }
                        .forEach { collectKey(type, it.key) }
                }
            }
        }
        // Note records, the same way.
        withDb {
            notes.snapshot {
                for (type in notes.types) {
                    val keys = notes.keys(type).toSet()
                    keys.forEach { collectKey(type, it) }
                    ledger.ofType(type).filter { it.key !in keys && !it.key.startsWith("dup:") }
                        .forEach { collectKey(type, it.key) }
                }
            }
        }
    }

    /**
     * Files 3 and notes 5 give 3 * 31 + 5 = 98; overflow wraps.
     */
    private suspend fun fingerprint(): Int = files.fingerprint() * 31 + withDb { notes.fingerprint() }

    private fun queueAll() {
        db.syncQueries.queueGroups()
        db.syncQueries.queueAgents()
        db.syncQueries.queueMeetings()
        db.syncQueries.queueTranscripts()
        db.syncQueries.queueNotes()
        db.syncQueries.queueMessages()
        for (key in db.syncQueries.recordKeys().executeAsList()) {
            // The entity is the part of the local key before the first ':'.
            if (RecordType.of(key.type) in DATABASE && !key.local_key.startsWith("dup:")) {
                db.syncQueries.addChange(key.local_key.substringBefore(':'), Keys.uid(key.local_key))
            }
        }
    }

    /** Turns one queued change into ledger intents. */
    private fun collectChange(change: Change) {
        when (change.entity) {
            "transcript" -> {
                // Transcript keys from the database plus those the ledger
                // already tracks under this uid.
                val keys = records.transcriptKeys(change.uid) +
                    ledger.children(change.uid).filter { it.type == RecordType.TRANSCRIPT }.map { it.key }
                keys.distinct().forEach { collectKey(RecordType.TRANSCRIPT, it) }
            }
            "note" -> collectKey(RecordType.NOTE, "note:${change.uid}")
            "agent" -> collectKey(RecordType.AGENT, "agent:${change.uid}")
            "group" -> collectKey(RecordType.GROUP, "group:${change.uid}")
            "meeting" -> collectKey(RecordType.MEETING, Keys.meeting(change.uid))
            "message" -> collectKey(RecordType.MESSAGE, "message:${change.uid}")
        }
        // Cleared even for an unknown entity, so it cannot stall the loop above.
        db.syncQueries.clearChange(change.entity, change.uid)
    }

    /**
     * Reconciles one local record with its ledger entry.
     */
    private fun collectKey(type: RecordType, key: String) {
        val entry = ledger.byKey(key)
        val read = read(type, key)
        if (read == Local.Missing) {
            if (entry != null) forgetLocal(entry)
            return
        }
        // A skipped record leaves the ledger untouched.
        if (read == Local.Skip) return
        // Missing and Skip have returned, so only Found reaches here.
        val found = read as Local.Found
        val now = clock.epochMillis()
        // A record without an entry is stamped with its modified time, never
        // later than now; a known record is stamped now.
        val stamp = if (entry == null) (modifiedAt(type, key)?.coerceAtMost(now) ?: now) else now
        val keys = diff(entry, found.record.body, stamp)
        val dirty = keys.values.any { it.pending }

        if (entry == null) {
            val name = found.record.name ?: randomName()
            ledger.put(LedgerEntry(name, type, key, found.record.parent, keys, null, EntryState.SAVE))
            if (type == RecordType.MEETING) {
                // Requeue the meeting's children so they are collected again.
                records.children(Keys.uid(key))
                    .forEach { db.syncQueries.addChange(it.entity, it.uid) }
            }
            return
        }
        // DELETE is reset here because the record exists locally again; otherwise the entry is
        // rewritten only when its keys changed or new pending keys need an idle entry set to SAVE.
        if (keys != entry.keys || (dirty && entry.state == EntryState.IDLE) || entry.state == EntryState.DELETE) {
            ledger.put(entry.copy(keys = keys, state = if (dirty) EntryState.SAVE else EntryState.IDLE))
        }
    }

    private fun diff(entry: LedgerEntry?, body: Map<String, JsonElement>, now: Long): Map<String, KeyState> =
        body.mapValues { (key, value) ->
            val hash = RecordFields.hash(value)
            // An unchanged hash keeps the old state, including its time and pending flag; a new or
            // changed value becomes pending at the stamp. Keys missing from the body drop out of
            // the map.
            entry?.keys?.get(key)?.takeIf { it.hash == hash } ?: KeyState(hash, now, true)
        }

    private fun forgetLocal(entry: LedgerEntry) {
        // Under an ignored meeting the entries are removed outright; otherwise
        // a meeting is marked deleted and the entries are forgotten.
        val meeting = if (entry.type == RecordType.MEETING) Keys.uid(entry.key) else entry.parent
        // Only a meeting brings its children along.
        val children = if (entry.type == RecordType.MEETING) ledger.children(Keys.uid(entry.key)) else emptyList()
        if (meeting != null && ignored(meeting)) {
            (children + entry).forEach { ledger.remove(it.name) }
            return
        }
        if (entry.type == RecordType.MEETING) db.syncQueries.markDeleted(Keys.uid(entry.key))
        (children + entry).forEach { ledger.forget(it) }
    }

    /**
     * Builds the next batch from the pending set: the records to save and,
     * separately, the names to delete.
     */
    private fun outgoing(): Pair<List<CloudRecord>, List<String>> {
        val save = mutableListOf<CloudRecord>()
        val delete = mutableListOf<String>()
        var total = 0
        // Held names come back from the ledger but are skipped below, so the limit grows by their
        // count to still allow up to 50 usable entries.
        for (entry in ledger.pending(50L + held.size)) {
            if (entry.name in held) continue
            if (entry.state == EntryState.DELETE) {
                delete += entry.name
                continue
            }
            val read = read(entry.type, entry.key)
            if (read == Local.Missing) {
                // Gone locally: forget the entry.
                forgetLocal(entry)
                continue
            }
            // A skipped record goes back to idle.
            if (read == Local.Skip) {
                ledger.put(entry.copy(state = EntryState.IDLE))
                continue
            }
            val found = read as Local.Found
            // A record that fails the sync rules is blocked, keeping its intent.
            val checked = SyncRules.validate(entry.type, found.record.body)
            if (checked == null) {
                ledger.put(entry.copy(state = EntryState.BLOCKED))
                continue
            }
            val body = if (entry.type == RecordType.ATTACHMENT) {
                val data = notes.data(entry.key)
                if (data == null) {
                    // Attachment data not yet available: the name is held and later batches skip
                    // it, leaving its state unchanged.
                    held += entry.name
                    continue
                }
                checked + ("data" to data)
            } else checked

            // Delta save: only pending keys. A record without system fields
            // yet, or an attachment, carries everything.
            val sendable = if (entry.systemFields == null || entry.type == RecordType.ATTACHMENT) {
                body.keys
            } else entry.pendingKeys.intersect(body.keys)
            val fields = RecordFields.encode(body, entry.times, sendable)
            // A record over the payload limit is blocked.
            val size = RecordFields.size(fields)
            if (size > 921600) {
                ledger.put(entry.copy(state = EntryState.BLOCKED))
                continue
            }
            save += CloudRecord(entry.name, entry.type.cloud, fields, entry.systemFields)
            total += size
            // The check runs after adding, so the record that crosses 4194304 bytes (4 × 1024 ×
            // 1024) is still sent; each record alone is capped at 921600 (900 × 1024).
            if (total >= 4194304) break
        }
        return save to delete
    }

    private companion object {
        val DATABASE = setOf(
            RecordType.GROUP,
            RecordType.AGENT,
            RecordType.MEETING,
            RecordType.TRANSCRIPT,
            RecordType.NOTE,
            RecordType.MESSAGE,
        )
    }
}
