package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SyncEngine(
    private val settings: SettingsStore,
    private val clock: WallClock,
    private val rounds: Int,
    private val db: AparteDatabase,
    private val files: FolderRecords,
    private val notes: NoteRecords,
) : SyncControl {
    private val _status = MutableStateFlow(SyncStatus())

    /** The open cloud session, or null when none is open. */
    private var session: CloudSession? = null

    /** Records held back during the current pass. */
    private val held = mutableSetOf<String>()

    private var progress = 0

    private var fresh = false

    @Volatile
    private var stopped = false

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
            it.copy(lastSync = now, problem = if (incomplete) SyncProblem.INCOMPLETE else null)
        }
    }
}
