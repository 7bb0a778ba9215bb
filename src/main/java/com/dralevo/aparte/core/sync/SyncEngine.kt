package com.dralevo.aparte.core.sync

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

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
            available = cloud != null,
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
        _status.update { it.copy(enabled = on && cloud != null, last = last) }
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
    }
}
