package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.storage.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine internal constructor(
    private val dispatcher: CoroutineDispatcher,
    private val cloud: CloudSync?,
    private val settings: SettingsStore,
    private val ledger: Ledger,
) : SyncControl {

    private val mutex = Mutex()
    private val _status = MutableStateFlow(SyncStatus())

    private var session: CloudSession? = null

    @Volatile
    private var stopped = false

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
            _status.update { SyncStatus(cloudAvailable = cloud != null) }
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
        _status.update { it.copy(lastError = null) }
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
                        keys = entry.keys.mapValues { it.value.copy(dirty = true) },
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
}
