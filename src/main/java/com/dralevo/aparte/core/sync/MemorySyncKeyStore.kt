/*
 * Holds the sync key state in a public property; load returns whatever save last stored.
 */
package com.dralevo.aparte.core.sync

/** In-memory key store. */
class MemorySyncKeyStore(var state: SyncKeyState = SyncKeyState()) : SyncKeyStore {
    override fun load(): SyncKeyState = state
    override fun save(state: SyncKeyState) {
        this.state = state
    }
}
