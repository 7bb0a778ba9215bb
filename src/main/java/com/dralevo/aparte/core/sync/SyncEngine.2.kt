package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    private val cloud: CloudSync?,
    private val settings: SettingsStore,
    private val clock: WallClock,
    private val db: AparteDatabase,
) : SyncControl {
    private val mutex = Mutex()
    private val _status = MutableStateFlow(SyncStatus())
    // The active cloud session.
    private var session: CloudSession? = null
    @Volatile private var stopped = false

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
            _status.update { it.copy(queued = true, problem = null) }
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
            _status.update { it.copy(queued = false, paused = false, problem = null) }
        }
    }
}
