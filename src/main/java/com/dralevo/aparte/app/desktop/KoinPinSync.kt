package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.sync.SealedCloudSync
import com.dralevo.aparte.core.sync.SyncEngine
import org.koin.core.Koin

/**
 * Resolves [CloudPinSync] against the root scope's [SyncEngine] on every call. A no-op when
 * the cloud accessor isn't a [SealedCloudSync].
 */
internal class KoinPinSync(private val koin: Koin) : PinSync {
    private fun target(): CloudPinSync? {
        // Looked up on every call, so no engine is held between calls.
        val eng = koin.get<SyncEngine>()
        val sealed = eng.cloud as? SealedCloudSync ?: return null
        // The lambda returns the same engine fetched above.
        return CloudPinSync(sealed) { eng }
    }

    /**
     * A null target means nothing is sent and no error is raised.
     */
    override suspend fun pinSet(pin: String) { target()?.pinSet(pin) }
    override suspend fun pinRemoved() { target()?.pinRemoved() }
}
