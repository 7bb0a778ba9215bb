package com.dralevo.aparte.core.sync

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.common.MarkdownMerge
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.Pages
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class SyncEngine(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
    /** Null when sync is unavailable; sync then stays off. */
    val cloud: CloudSync?,
    private val settings: SettingsStore,
    private val clock: WallClock,
    folders: SyncFolders = SyncFolders(),
    private val pollMs: Long = POLL_MS,
    /** How often the cycle runs even when nothing local changed — remote changes can
        only be seen by asking. */
    private val fetchEveryMs: Long = FETCH_EVERY_MS,
    /** Rounds per sync cycle. */
    private val rounds: Int = MAX_ROUNDS,
    /** Byte limit for the unconfirmed-ops backlog. */
    private val parkBytes: Long = MAX_PARKED_BYTES,
) : SyncControl {

    private val db = AparteDatabase(driver)
    private val ledger = Ledger(db)
    private val records = DatabaseRecords(db)
    private val files = FolderRecords(folders)
    private val notes = NoteRecords(db, folders.notes, driver)
    private val mutex = Mutex()

    /** Conflated: taps and resume events must never drop, only coalesce. */
    val requests = Channel<Unit>(Channel.CONFLATED)

    private val _status = MutableStateFlow(
        SyncStatus(
            supported = cloud != null,
        ),
    )
    private var session: CloudSession? = null

    private var filesChanged = false

    /** A memory split to merge at the top of the next cycle. */
    private var memoryMerge: Pair<String, String>? = null

    /** Splits confirmed this cycle. */
    private val memoryMerges = mutableListOf<Pair<String, String>>()

    /** Rows the push left out this cycle. */
    private var skipped = 0

    /** SENT opids the pull must treat as not-yet-confirmed. */
    private val held = mutableSetOf<String>()
    private var progress = 0
    private var fresh = false

    /** True while a markers refetch is in flight in this process. */
    private var refetching = false

    @Volatile private var stopped = false

    override val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /* --- settings ----------------------------------------------------------- */

    suspend fun load() {
        val on = settings.get(ENABLED) == ON
        val last = settings.get(LAST)?.toLongOrNull()
        // Sync counts as enabled only when the setting is "on" and a cloud is present.
        _status.update { it.copy(enabled = on && cloud != null, lastEpochMs = last) }
    }

    /* --- control ------------------------------------------------------------ */

    override fun request() {
        requests.trySend(Unit)
    }

    /** The background loop: waits for a request or the poll interval, then syncs when
        asked, when the fetch interval has passed, or when local data changed. */
    fun start(scope: CoroutineScope): Job = scope.launch {
        load()
        // With lastRun at 0, the first wake-up is always past the fetch interval, so the first
        // poll after start always syncs.
        var lastRun = 0L
        var lastFingerprint = 0
        while (isActive) {
            // A non-null result means a request arrived. A timeout gives null. Several requests
            // sent during one wait count as a single one.
            val requested = withTimeoutOrNull(pollMs) { requests.receive() } != null
            // The loop keeps running and draining requests while disabled; it just never syncs.
            if (!_status.value.enabled) continue
            var go = true
            // This check only applies to a timeout wake-up inside the fetch interval. Once
            // fetchEveryMs has passed, go stays true, so remote changes are still picked up.
            if (!requested && clock.epochMillis() - lastRun < fetchEveryMs) {
                val fp = fingerprint()
                go = fp != lastFingerprint || withDb { db.syncQueries.changeCount().executeAsOne() > 0 }
            }
            if (go) {
                try {
                    syncNow()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    publish(SyncProblem.FAILED)
                }
                // These are updated after a failed cycle too. A failure therefore resets the
                // interval instead of retrying on every poll, unless local changes are still
                // pending.
                lastRun = clock.epochMillis()
                lastFingerprint = fingerprint()
            }
        }
    }

    override suspend fun enable(): SyncProblem? {
        val cloud = cloud ?: return SyncProblem.NOT_ENTITLED
        return mutex.withLock {
            // Cleared under the lock so a previous disable does not block this run.
            stopped = false
            var opened = open(cloud)
            // Both an available account and a known user are required to continue.
            if (opened.account != CloudAccount.AVAILABLE || opened.user == null) {
                session = null
                cloud.close()
                val problem = problem(opened.account)
                publish(problem)
                return problem
            }
            val linkedUser = settings.get("sync.account")
            // A different account was linked before: drop its cloud state and reopen.
            if (linkedUser != null && linkedUser != opened.user) {
                forgetCloud(cloud)
                opened = open(cloud)
                if (opened.account != CloudAccount.AVAILABLE || opened.user == null) {
                    val problem = problem(opened.account)
                    publish(problem)
                    return problem
                }
            }
            // Stored so a later enable can detect that a different account is signed in.
            settings.set("sync.account", opened.user)
            settings.set("sync.consent", clock.epochMillis().toString())
            settings.set("sync.enabled", "on")
            // Queues all local data so the first sync includes everything.
            withDb { queueAll() }
            _status.update { it.copy(enabled = true, problem = null) }
            request()
            // Null signals success.
            null
        }
    }

    override suspend fun disable() {
        // Set and close before taking the lock, so they take effect even while another call holds
        // the mutex.
        stopped = true
        cloud?.close()
        mutex.withLock {
            session = null
            settings.set("sync.enabled", null)
            withDb { db.syncQueries.clearChanges() }
            _status.update { it.copy(enabled = false, problem = null) }
        }
    }

    override suspend fun deleteCloudCopy(): SyncProblem? {
        // With no cloud backend this returns NOT_ENTITLED before any local state is touched.
        val backend = cloud ?: return SyncProblem.NOT_ENTITLED
        // Set before the lock is taken; the field is volatile, so other threads see it without
        // holding the mutex.
        stopped = true
        // The backend is shut before the lock is taken, then reopened under the lock.
        backend.close()
        return mutex.withLock {
            // Local sync state is cleared before the account checks, so it stays cleared even if
            // the deletion below fails.
            session = null
            settings.set("sync.enabled", null)
            withDb {
                db.syncQueries.clearChanges()
            }
            _status.update { it.copy(enabled = false, syncing = false) }
            val reopened = open(backend)
            if (reopened.account != CloudAccount.AVAILABLE || reopened.user == null) {
                session = null
                backend.close()
                return problem(reopened.account).also(::publish)
            }
            // Only the zone of the account this device last synced with may be deleted.
            val previous = settings.get("sync.account")
            // With no recorded account, any available user passes this check.
            if (previous != null && previous != reopened.user) {
                session = null
                backend.close()
                return SyncProblem.OTHER_ACCOUNT
            }

            when (val result = backend.deleteZone()) {
                CloudOutcome.OK -> {
                    forgetCloud(backend)
                    // The account and last-sync records are cleared only after the zone deletion
                    // returns OK.
                    settings.set("sync.account", null)
                    settings.set("sync.last", null)
                    _status.update { SyncStatus(supported = true) }
                    null
                }
                else -> problem(result).also(::publish)
            }
        }
    }

    /** Stops syncing: closes the cloud, drops the session and resets the status. */
    override suspend fun stop() {
        // Flag first so work still in flight can notice the stop.
        stopped = true
        // Closed before waiting for the lock as well as under it, so a pass holding the lock finds
        // the cloud closed rather than finishing first.
        cloud?.close()
        mutex.withLock {
            cloud?.close()
            session = null
            // The fresh status keeps only cloud availability; every other field returns to its
            // default.
            _status.update { SyncStatus(supported = cloud != null) }
        }
    }

    /** Unlocks the sealed cloud store with the user's passphrase. Returns false when there is no
     *  sealed cloud or the passphrase is rejected. */
    override suspend fun unlock(passphrase: String): Boolean {
        // A cloud that is not sealed cannot be unlocked, so this returns false too.
        val sealed = cloud as? SealedCloudSync ?: return false
        val unlocked = withContext(dispatcher) { sealed.unlock(passphrase) }
        if (!unlocked) return false
        // A rotated key requires every entry to be sent again.
        if (sealed.takeRekey()) {
            settings.set("sync.resend", "on")
        }
        _status.update { it.copy(problem = null) }
        request()
        return true
    }

    /** Flags a full resend and requests a sync pass. */
    suspend fun resendAll() {
        settings.set("sync.resend", "on")
        request()
    }

    /** Marks every idle ledger entry for saving, flagging all of its keys. */
    private fun markAllPending() {
        // Only IDLE entries change; entries in any other state keep their keys and state.
        ledger.all()
            .filter { it.state == EntryState.IDLE }
            .forEach { entry ->
                ledger.put(
                    entry.copy(
                        keys = entry.keys.mapValues { it.value.copy(pending = true) },
                        state = EntryState.SAVE,
                    )
                )
            }
    }

    /** Runs one sync pass under the lock, if sync is enabled both in the status and in the settings. */
    suspend fun syncNow() {
        val cloud = cloud ?: return
        mutex.withLock {
            if (!_status.value.enabled) return@withLock
            if (settings.get("sync.enabled") != "on") return@withLock
            // A pass clears the stop flag, so calling this after stop syncs again.
            stopped = false
            _status.update { it.copy(syncing = true) }
            try {
                pass(cloud)
            } catch (e: Exception) {
                session = null
                // Closing must finish even when the caller is being cancelled.
                withContext(NonCancellable) { cloud.close() }
                // Cancellation is rethrown without publishing FAILED, though the session is still
                // dropped and the cloud closed.
                if (e !is CancellationException) {
                    publish(SyncProblem.FAILED)
                }
                throw e
            } finally {
                _status.update { it.copy(syncing = false) }
            }
        }
    }

    /**
     * One sync pass: opens a session, checks the account, fetches remote changes,
     * sends local batches for up to [rounds] rounds and records the time of the run.
     */
    private suspend fun pass(cloud: CloudSync) {
        val opened = open(cloud)
        if (opened.account != CloudAccount.AVAILABLE) {
            session = null
            publish(problem(opened.account))
            return
        }

        val stored = settings.get("sync.account")
        // A missing user, or one that differs from the stored account, takes the account-change
        // path. A null stored value means the user is saved below.
        if (opened.user == null || stored != null && stored != opened.user) {
            accountChanged(cloud)
            return
        }
        if (stored == null) {
            settings.set("sync.account", opened.user)
        }

        // Cleared per pass so the incomplete check below counts only records held back in this
        // pass.
        held.clear()
        collect()

        val fetched = cloud.fetch { handle(cloud, it) }
        // A stop during the fetch ends the pass without recording its time.
        if (stopped) return
        if (fetched != CloudOutcome.OK) {
            failed(cloud, fetched)
            return
        }
        // Cleared only after a successful fetch.
        fresh = false
        unpark(lenient = true)
        notifyFolders()

        if (settings.get("sync.resend") == "on") {
            withDb { markAllPending() }
        }
        // Cleared whether or not it was on, so a full resend happens at most once.
        settings.set("sync.resend", null)

        // Stays true when rounds is zero or every round is used, so another pass is requested.
        var more = true
        for (round in 0 until rounds) {
            val batch = withDb { outgoing() }
            if (batch.first.isEmpty() && batch.second.isEmpty()) {
                more = false
                break
            }
            val before = progress
            val sent = cloud.send(batch.first, batch.second) { handle(cloud, it) }
            if (stopped) return
            if (sent != CloudOutcome.OK) {
                failed(cloud, sent)
                return
            }
            // No progress in this round: stop instead of sending the same batch again.
            if (progress == before) {
                more = false
                break
            }
        }
        // Every round was used while work remained: ask for another pass.
        if (more) request()

        val now = clock.epochMillis()
        settings.set("sync.last", now.toString())

        val incomplete = held.isNotEmpty() || withDb {
            db.syncQueries.blockedCount().executeAsOne() > 0L ||
                notes.oversized() + files.oversized() > 0
        }
        _status.update {
            it.copy(lastEpochMs = now, problem = if (incomplete) SyncProblem.INCOMPLETE else null)
        }
    }

    private suspend fun failed(
        cloud: CloudSync,
        outcome: CloudOutcome,
    ) {
        // FAILED / LOCKED / NO_KEY drop the session so the next sync opens a new one.
        if (outcome == CloudOutcome.FAILED || outcome == CloudOutcome.LOCKED || outcome == CloudOutcome.NO_KEY) {
            session = null
            cloud.close()
        }
        publish(problem(outcome))
    }

    private suspend fun open(cloud: CloudSync): CloudSession {
        // Stored state and schema are reread only after failed() clears the session.
        session?.let { return it }
        var state: ByteArray? = null
        settings.get("sync.state")?.let { base64 ->
            state = runCatching { Base64.decode(base64) }.getOrNull()
        }
        // True also when the stored state fails to decode.
        fresh = state == null
        // A stored schema below 1 forces a full refetch without the saved state.
        val stored = settings.get("sync.schema")
        // A missing or non-numeric stored value counts as 1, so only an explicit value below 1
        // triggers a refetch.
        val schema = stored?.toLongOrNull() ?: 1L
        refetching = schema < 1L
        val opened = cloud.open(if (refetching) null else state)
        session = opened
        // Stamp the current schema unless a full refetch is under way.
        if (!refetching && stored != "1") {
            settings.set("sync.schema", "1")
        }
        return opened
    }

    private suspend fun handle(cloud: CloudSync, event: CloudEvent) {
        // Once stopped, every later event is dropped, including new states.
        if (stopped) return
        when (event) {
            is CloudEvent.State -> {
                settings.set("sync.state", Base64.encode(event.data))
                // A stored state completes a pending refetch.
                if (refetching) {
                    settings.set("sync.schema", "1")
                    refetching = false
                }
            }

            is CloudEvent.Saved -> withDb { saved(event) }

            is CloudEvent.Fetched -> {
                // Parents before children even when the server sends otherwise.
                var inheritedParents = false
                // sortedBy on a Boolean puts false first, so parent types lead, and because the
                // sort is stable, server order is kept within each group.
                for (record in event.records.sortedBy { RecordType.of(it.type) !in PARENTS }) {
                    // Each record is received on its own.
                    var received = Received.REFUSED
                    // Stays REFUSED if the block never assigns it.
                    isolated { received = receive(record, lenient = false) }
                    if (received == Received.APPLIED &&
                        RecordType.of(record.type) in PARENTS) {
                        inheritedParents = true
                    }
                }
                for (name in event.deleted) isolated { removeRemote(name) }
                // Parked records are retried only when this batch applied at least one parent.
                if (inheritedParents) unpark(lenient = false)
                notifyFolders()
            }

            is CloudEvent.Conflict -> {
                var received = Received.REFUSED
                isolated { received = receive(event.server, lenient = true) }
                when (received) {
                    Received.APPLIED -> progress++
                    Received.PARKED -> held += event.server.name
                    Received.REFUSED -> withDb { block(event.server.name) }
                }
                notifyFolders()
            }

            is CloudEvent.Failed -> {
                if (event.failure == CloudFailure.QUOTA) {
                    // Quota exhaustion stops the engine, but this failure is still recorded below.
                    stopped = true
                    publish(SyncProblem.QUOTA)
                }
                withDb { failed(event) }
                notifyFolders()
            }

            is CloudEvent.ZoneGone -> zoneGone(cloud, event.loss)

            is CloudEvent.AccountChanged -> {
                val stored = settings.get("sync.account")
                when {
                    event.user == null -> {
                        stopped = true
                        session = null
                        publish(SyncProblem.NO_ACCOUNT)
                    }
                    // With no stored account there is nothing to compare, so no change is handled.
                    stored == null -> Unit
                    stored == event.user -> Unit
                    else -> accountChanged(cloud)
                }
            }
        }
    }

    private suspend fun collect() {
        // Each collected change is cleared, so the queue drains in batches of 500 until empty;
        // changes requeued for meeting children are picked up by later batches.
        while (true) {
            val done = withDb {
                val batch = db.syncQueries.changes(COLLECT_BATCH).executeAsList()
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
        for (entry in ledger.pending(SEND_BATCH + held.size)) {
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
            if (size > RecordFields.MAX_RECORD_BYTES) {
                ledger.put(entry.copy(state = EntryState.BLOCKED))
                continue
            }
            save += CloudRecord(entry.name, entry.type.cloud, fields, entry.systemFields)
            total += size
            // The check runs after adding, so the record that crosses 4194304 bytes (4 × 1024 ×
            // 1024) is still sent; each record alone is capped at 921600 (900 × 1024).
            if (total >= SEND_BYTES) break
        }
        return save to delete
    }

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

    /** Merges the shared memory text and history of the local and incoming records into [merged]. */
    private fun mergeMemory(
        ancestor: LedgerEntry?,
        local: Map<String, JsonElement>?,
        remote: Map<String, JsonElement>,
        merged: MutableMap<String, JsonElement>,
        winners: MutableMap<String, KeyState>,
    ) {
        val myText = RecordFields.text(local?.get("text"))
        val theirText = RecordFields.text(remote["text"])
        val keptText = RecordFields.text(merged["text"])
        // With a pending local text change, the losing side counts only if it adds to the kept text.
        val counterpart = if (keptText != null && myText != null && theirText != null &&
            myText != theirText && ancestor?.keys?.get("text")?.pending == true
        ) {
            val loser = if (keptText == myText) theirText else myText
            // Of the two differing texts, the one not kept is the loser, and it counts only if its
            // union with the kept text adds something.
            loser.takeIf { MarkdownMerge.union(keptText, it) != keptText }
        } else {
            null
        }
        // The counterpart is also logged as a history entry, so it survives even when the union is
        // rejected by the cap.
        val cloudDiamond = counterpart?.let { memoryEntry(clock.epochMillis(), OTHER_DEVICE, it) }

        // The union replaces the text only while it fits under the size cap.
        if (keptText != null && counterpart != null) {
            val adopted = MarkdownMerge.union(keptText, counterpart)
            // Above 8000 characters the kept text stays unchanged, but memoryMerge still records
            // the pair.
            if (adopted.length <= 8000) {
                merged["text"] = JsonPrimitive(adopted)
                winners["text"] = KeyState("", clock.epochMillis(), true)
            }
            memoryMerge = keptText to counterpart
        }
        // History keeps the 20 newest distinct entries of both sides.
        val unioned = (history(local?.get("history")) + history(remote["history"]) + listOfNotNull(cloudDiamond))
            .distinctBy { it.toString() }
            .sortedByDescending { (it["at"] as? JsonPrimitive)?.longOrNull ?: 0L }
            .take(20)
        val mergedHistory = JsonArray(unioned)
        // Adopt only a real change.
        if (mergedHistory != remote["history"]) {
            merged["history"] = mergedHistory
            winners["history"] = KeyState("", clock.epochMillis(), true)
        }
    }

    /** The entries array of a JsonElement history column. */
    private fun history(el: JsonElement?): List<JsonObject> = (el as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    /** Removes a cloud-deleted record locally and drops its ledger row. */
    private fun removeRemote(name: String) {
        val entry = ledger.byName(name) ?: return
        // A "dup:" entry deletes nothing locally, and since it returns early, meeting cleanup
        // never runs for it.
        if (entry.key.startsWith("dup:")) { // duplicates only leave the ledger
            ledger.remove(name)
            return
        }
        when (entry.type) {
            RecordType.MEMORY -> {} // memory is not deleted locally
            RecordType.SKILL_FILE, RecordType.TYPE_FILE, RecordType.TEMPLATE_FILE -> {
                files.delete(entry.type, entry.key)
                filesChanged = true
            }
            RecordType.PAGE, RecordType.ATTACHMENT -> {
                notes.delete(entry.type, entry.key)
                filesChanged = true
            }
            else -> records.delete(entry.type, entry.key).forEach {
                db.syncQueries.clearChange(it.entity, it.uid)
            }
        }
        // A deleted meeting is marked as deleted and takes its child ledger rows with it.
        if (entry.type == RecordType.MEETING) {
            db.syncQueries.markDeleted(entry.name)
            // Child ledger rows go first; the meeting's own row is removed last.
            ledger.children(entry.name).forEach { ledger.remove(it.name) }
        }
        ledger.remove(name)
    }


    /** Stores a record that cannot be applied yet, unless the parked bytes would exceed [parkBytes]. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun park(record: CloudRecord): Received {
        // Field values and system fields are stored as base64 strings.
        val payload = buildJsonObject {
            put("name", JsonPrimitive(record.name))
            put("type", JsonPrimitive(record.type))
            put("fields", JsonObject(record.fields.mapValues { JsonPrimitive(Base64.encode(it.value)) }))
            put("system", record.systemFields?.let { JsonPrimitive(Base64.encode(it)) } ?: JsonNull)
        }.toString().encodeToByteArray()
        // The new payload counts against the limit, so a total exactly equal to parkBytes is still
        // accepted.
        if (db.syncQueries.parkedBytes().executeAsOne() + payload.size > parkBytes) return Received.REFUSED
        db.syncQueries.park(record.name, record.type, payload)
        return Received.PARKED
    }

    /** Retries parked records in batches ordered by name; each row leaves the park before it is received. */
    private suspend fun unpark(lenient: Boolean) {
        var cursor = ""
        while (!stopped) {
            val batch = withDb { db.syncQueries.parkedAfter(cursor, PARK_PAGE).executeAsList() }
            if (batch.isEmpty()) return
            for (row in batch) {
                if (stopped) return
                // The row leaves the park before receive, so a record that fails or throws is not
                // retried again in this pass.
                withDb { db.syncQueries.unpark(row.name) }
                // An unreadable payload is dropped for good, because its row is already gone.
                val record = row.payload.parked() ?: continue
                isolated { receive(record, lenient) }
            }
            // Each query starts after the last name of this batch, so rows that receive parks
            // again during this pass are not fetched again.
            cursor = batch.last().name
        }
    }

    /** Reverses the park envelope; null when the payload cannot be read. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun ByteArray.parked(): CloudRecord? = try {
        val obj = Json.parseToJsonElement(decodeToString()).jsonObject
        CloudRecord(
            name = obj.getValue("name").jsonPrimitive.content,
            type = obj.getValue("type").jsonPrimitive.content,
            fields = obj.getValue("fields").jsonObject.mapValues { Base64.decode(it.value.jsonPrimitive.content) },
            systemFields = (obj["system"] as? JsonPrimitive)?.takeIf { it.isString }?.let { Base64.decode(it.content) },
        )
    } catch (_: Throwable) { null }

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
                                    // Every key of the entry is marked pending, along with the
                                    // SAVE state and no server image, since the zone is new.
                                    it.value.copy(pending = true)
                                },
                            systemFields = null,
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

    /**
     * The mappings below are exhaustive when expressions with no else branch, so adding a
     * CloudAccount or CloudOutcome value will not compile until it is given a problem.
     */
    companion object {
        const val ENABLED = "sync.enabled"
        const val RESEND = "sync.resend"
        const val ACCOUNT = "sync.account"
        const val STATE = "sync.state"
        const val SCHEMA = "sync.schema"
        const val LAST = "sync.last"
        const val CONSENT = "sync.consent"

        private const val ON = "on"
        private const val DUPLICATE = "dup:"
        /** Rows collected per batch. */
        private const val COLLECT_BATCH = 500L
        /** Per-round record cap; SEND_BYTES carries the byte limit. */
        private const val SEND_BATCH = 50L
        /** Per-round byte budget. */
        private const val SEND_BYTES = 4 * 1024 * 1024
        /** Default rounds per cycle. */
        private const val MAX_ROUNDS = 40
        /** Ops per pending-list read while weighing the backlog. */
        private const val PARK_PAGE = 200L
        /**
         * 256 MiB, which is 268,435,456 bytes.
         */
        private const val MAX_PARKED_BYTES = 256L * 1024 * 1024
        /**
         * With these defaults, a cycle runs with no local change about every 10 polls: 300 s / 30
         * s.
         */
        private const val POLL_MS = 30_000L

        /** Default interval after which a cycle runs even without local changes. */
        private const val FETCH_EVERY_MS = 300_000L

        private val DATABASE = setOf(
            RecordType.MEETING,
            RecordType.TRANSCRIPT,
            RecordType.NOTE,
            RecordType.MESSAGE,
            RecordType.AGENT,
            RecordType.GROUP,
        )

        private val NOTES: Set<RecordType> = setOf(RecordType.PAGE, RecordType.ATTACHMENT)

        private val PARENTS = setOf(RecordType.MEETING, RecordType.GROUP)

        private const val DATA = "data"
        private const val TEXT = "text"

        /** Label for a copy that came from another device. */
        private val OTHER_DEVICE: String
            get() = localized("Versão de outro aparelho", "Version from another device")

        /**
         * Map the cloud account state to its problem. An available account can
         * only end up here after a failure, so it maps to FAILED.
         */
        private fun problem(account: CloudAccount): SyncProblem = when (account) {
            CloudAccount.AVAILABLE -> SyncProblem.FAILED
            CloudAccount.NO_ACCOUNT -> SyncProblem.NO_ACCOUNT
            CloudAccount.RESTRICTED -> SyncProblem.RESTRICTED
            CloudAccount.UNAVAILABLE -> SyncProblem.UNAVAILABLE
            // Being offline is reported as NETWORK, the same problem a failed network request
            // gives, so the two look alike downstream.
            CloudAccount.OFFLINE -> SyncProblem.NETWORK
            CloudAccount.NOT_ENTITLED -> SyncProblem.NOT_ENTITLED
        }

        /**
         * Map a cloud outcome to its problem. Pure, so the classification is
         * testable without the cloud; OK falls back to FAILED.
         */
        private fun problem(outcome: CloudOutcome): SyncProblem = when (outcome) {
            CloudOutcome.OK, CloudOutcome.FAILED -> SyncProblem.FAILED
            CloudOutcome.NETWORK -> SyncProblem.NETWORK
            // An ACCOUNT outcome becomes NO_ACCOUNT, the same problem as having no cloud account
            // at all.
            CloudOutcome.ACCOUNT -> SyncProblem.NO_ACCOUNT
            CloudOutcome.QUOTA -> SyncProblem.QUOTA
            CloudOutcome.LOCKED -> SyncProblem.LOCKED
            CloudOutcome.NO_KEY -> SyncProblem.NO_KEY
            CloudOutcome.KEY_REFUSED -> SyncProblem.KEY_REFUSED
        }

        /**
         * One entry of the change memory: when, what change, and what was
         * there before.
         */
        private fun memoryEntry(atMs: Long, change: String, before: String): JsonObject =
            JsonObject(
                mapOf(
                    "at" to JsonPrimitive(atMs),
                    "change" to JsonPrimitive(change),
                    "before" to JsonPrimitive(before),
                ),
            )
    }
}
