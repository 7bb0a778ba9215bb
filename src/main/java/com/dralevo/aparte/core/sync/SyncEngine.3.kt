package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    private val cloud: CloudSync?,
    private val settings: SettingsStore,
    private val db: AparteDatabase,
) : SyncControl {

    private val mutex = Mutex()
    private val _status = MutableStateFlow(SyncStatus(enabled = false))
    private var session: CloudSession? = null

    @Volatile
    private var stopped = false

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
            _status.update { it.copy(available = false, syncing = false) }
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
                    _status.update { SyncStatus(enabled = true) }
                    null
                }
                else -> problem(result).also(::publish)
            }
        }
    }
}
