package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.sync.SealedCloudSync
import com.dralevo.aparte.core.sync.SyncEngine

/**
 * [PinSync] for the desktop: when setting or removing the PIN changes the
 * protection, everything is resent through the sync engine.
 */
class CloudPinSync(
    private val sealed: SealedCloudSync,
    private val engine: () -> SyncEngine,
) : PinSync {
    override suspend fun pinSet(pin: String) {
        // Resends only when protect reports a change. The engine provider is called only then.
        if (sealed.protect(pin)) engine().resendAll()
    }

    override suspend fun pinRemoved() {
        // As with pinSet, nothing is resent when unprotect reports no change.
        if (sealed.unprotect()) engine().resendAll()
    }
}
