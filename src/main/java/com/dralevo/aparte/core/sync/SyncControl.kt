package com.dralevo.aparte.core.sync

import kotlinx.coroutines.flow.StateFlow

/**
 * The UI's view of sync on this device.
 */
interface SyncControl {
    /**
     * A StateFlow always holds a value, so a new collector gets the current status at once.
     */
    val status: StateFlow<SyncStatus>

    /** Asks for a sync pass. */
    fun request()

    /** Turns sync on; returns the problem that stopped it, or null. */
    suspend fun enable(): SyncProblem?

    /** Turns sync off. */
    suspend fun disable()

    /** Deletes the cloud copy; returns the problem that stopped it, or null. */
    suspend fun deleteCloudCopy(): SyncProblem?

    /** Stops sync. */
    suspend fun stop()

    /** Unlocks with [passphrase]; false unless an implementation supports it. */
    suspend fun unlock(passphrase: String): Boolean = false
}
