package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import kotlin.random.Random

/**
 * The [SyncControl] that keeps the local records (database, notes and folders) in sync with a
 * cloud session.
 */
class SyncEngine(
    private val dispatcher: CoroutineDispatcher,
    private val settings: SettingsStore,
    private val db: AparteDatabase,
    private val ledger: Ledger,
    private val records: DatabaseRecords,
    private val files: FolderRecords,
    private val notes: NoteRecords,
    private val _status: MutableStateFlow<SyncStatus>,
) : SyncControl {
    /** The cloud session, null when there is none. */
    private var session: CloudSession? = null

    /** Whether any folder record changed since the last [notifyFolders]. */
    private var filesChanged = false

    /** Memory merges not yet reported to the folder records, as newer to older. */
    private val memoryMerges = mutableListOf<Pair<String, String>>()

    /** Records whose isolated write failed in the current run. */
    private var skipped = 0

    /** When set, a lost zone re-queues every record instead of stopping sync. */
    private var fresh = false

    /** Set when sync was stopped because the account changed or the zone was removed. */
    @Volatile
    private var stopped = false

    /**
     * The cloud zone is gone. On a reset, or in a fresh run, every ledger entry is queued to be
     * saved again (pending deletions are dropped). Otherwise sync is stopped, the cloud state is
     * forgotten and the status reports the deleted cloud data.
     */
    private suspend fun zoneGone(
        cloud: CloudSync,
        loss: ZoneLoss,
    ) {
        // A reset, or a fresh run, re-queues every entry instead of stopping sync, since the cloud
        // holds none of these records any more.
        if (loss == ZoneLoss.RESET || fresh) {
            withDb {
                for (entry in ledger.all()) {
                    // A pending deletion has nothing left in the cloud to delete, so its entry is
                    // dropped rather than re-queued.
                    if (entry.state == EntryState.DELETE) {
                        ledger.remove(entry.name)
                        continue
                    }
                    ledger.put(
                        entry.copy(
                            keys =
                                entry.keys.mapValues {
                                    // Every key of the entry is marked with version set to true,
                                    // along with the SAVE state and cleared erasure.
                                    it.value.copy(version = true)
                                },
                            erasure = null,
                            state = EntryState.SAVE,
                        ),
                    )
                }
            }
        } else {
            // Stop syncing rather than upload everything again as if it were new.
            stopped = true
            settings.set("sync.enabled", null)
            forgetCloud(cloud)
            _status.update { it.copy(enabled = false, problem = SyncProblem.CLOUD_DELETED) }
        }
    }

    // The cloud now belongs to a different account: sync stops for good and nothing is merged
    // across.
    private suspend fun accountChanged(cloud: CloudSync) {
        // Set before the settings and tables are cleared, so any code checking the flag sees the
        // stop at once.
        stopped = true
        settings.set("sync.enabled", null)
        forgetCloud(cloud)
        _status.update { it.copy(enabled = false, problem = SyncProblem.ACCOUNT_CHANGED) }
    }

    /**
     * Reset the sync tables, clear the saved sync state, close the cloud and drop the session.
     */
    private suspend fun forgetCloud(cloud: CloudSync) {
        withDb {
            db.syncQueries.reset()
        }
        settings.set("sync.state", null)
        // The cloud is closed before the session is dropped, so the closed session is not reused.
        cloud.close()
        session = null
    }

    // -- Records --

    private fun read(
        type: RecordType,
        key: String,
    ): Local? =
        when {
            // Database types are checked first; any type in neither set is read from the folder
            // records.
            type in DATABASE -> records.read(type, key)
            type in NOTES -> notes.read(type, key)
            else -> files.read(type, key)
        }

    private fun modifiedAt(
        type: RecordType,
        key: String,
    ): Long? = if (type in NOTES) notes.modifiedAt(type, key) else files.modifiedAt(type, key)

    /**
     * The key a record occupies in the local store, known from the record name and its payload —
     * or null when the name is outside the UID charset or the payload lacks what the key needs.
     */
    private fun identity(
        type: RecordType,
        name: String,
        body: Map<String, JsonElement>,
    ): String? =
        when (type) {
            // Only the single record named "memory" maps to a key; any other memory name merges to
            // nothing.
            RecordType.MEMORY -> if (name == "memory") "memory" else null
            RecordType.SKILL_FILE, RecordType.TYPE_FILE, RecordType.TEMPLATE_FILE -> {
                RecordFields.text(body["file"])
                    ?.takeIf { name.matches(SyncRules.UID) }
                    ?.let { FolderRecords.key(type, it) }
            }
            RecordType.PAGE -> NoteRecords.pageKey(name).takeIf { name.matches(SyncRules.UID) }
            RecordType.ATTACHMENT -> {
                val page = RecordFields.text(body["page"])
                val file = RecordFields.text(body["file"])
                val offset = RecordFields.long(body["index"])
                // All three payload fields and a UID name are required; the Long index is narrowed
                // to Int for the chunk key.
                if (name.matches(SyncRules.UID) && page != null && file != null && offset != null) {
                    NoteRecords.chunkKey(page, file, offset.toInt())
                } else {
                    null
                }
            }
            RecordType.MEETING -> Keys.meeting(name).takeIf { name.matches(SyncRules.UID) }
            // A name disagreeing with the payload merges to nothing.
            RecordType.TRANSCRIPT -> {
                // Unlike the other types there is no UID check; the name must equal the one
                // rebuilt from the payload's meeting and index.
                RecordFields.text(body["meeting"])
                    ?.let { meeting ->
                        RecordFields.long(body["index"])?.let { index ->
                            Keys.transcript(meeting, index)
                                .takeIf { name == Keys.transcriptName(meeting, index) }
                        }
                    }
            }
            RecordType.NOTE -> "note:$name".takeIf { name.matches(SyncRules.UID) }
            RecordType.MESSAGE -> "message:$name".takeIf { name.matches(SyncRules.UID) }
            RecordType.AGENT -> "agent:$name".takeIf { name.matches(SyncRules.UID) }
            RecordType.GROUP -> "group:$name".takeIf { name.matches(SyncRules.UID) }
        }

    /** The parent id a child record belongs to. */
    private fun parent(
        type: RecordType,
        key: String,
        body: Map<String, JsonElement>,
    ): String? =
        when (type) {
            // A transcript's parent comes from its own key, while notes and messages take it from
            // the payload's meeting field.
            RecordType.TRANSCRIPT -> Keys.uid(key)
            RecordType.NOTE, RecordType.MESSAGE -> RecordFields.text(body["meeting"])
            else -> null
        }

    // -- Loop guards --

    private fun ignored(uid: String): Boolean = db.syncQueries.ignored(uid).executeAsOne() > 0

    private fun deleted(uid: String): Boolean = db.syncQueries.deleted(uid).executeAsOne() > 0

    /** Notify the folder records once for everything merged since the last call. */
    private fun notifyFolders() {
        // Pending memory merges are reported only together with a folder change; without one they
        // wait for a later call.
        if (!filesChanged) return
        filesChanged = false
        files.changed()
        for ((newer, older) in memoryMerges) {
            files.memoryMerged(newer, older)
        }
        memoryMerges.clear()
    }

    /**
     * Only the problem is replaced; null clears it and leaves the rest of the status untouched.
     */
    private fun publish(problem: SyncProblem?) {
        _status.update { it.copy(problem = problem) }
    }

    // -- SQLDelight off the main thread, and one-record failure isolation --

    private suspend fun <T> withDb(block: () -> T): T = withContext(dispatcher) { db.transactionWithResult { block() } }

    private suspend fun isolated(block: () -> Unit) {
        try {
            // Each record runs in its own transaction, so a failure rolls back only that record's
            // writes.
            withDb(block)
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown first; otherwise a
            // cancelled run would be counted as a skipped record and carry on.
            throw e
        } catch (e: Exception) {
            // One record failing must not abort the run; it is counted instead.
            skipped++
        }
    }

    /**
     * Sixteen random bytes give 32 lowercase hex characters; a byte of -1 formats as "ff".
     */
    private fun randomName(): String = Random.nextBytes(16).joinToString("") { "%02x".format(it) }

    private companion object {
        /** Types stored per record in the database, not the folder tree. */
        private val DATABASE =
            setOf(
                RecordType.MEMORY,
                RecordType.MEETING,
                RecordType.TRANSCRIPT,
                RecordType.NOTE,
                RecordType.MESSAGE,
                RecordType.AGENT,
                RecordType.GROUP,
            )

        /** Types kept by the note records. */
        private val NOTES = setOf(RecordType.PAGE, RecordType.ATTACHMENT)
    }
}
