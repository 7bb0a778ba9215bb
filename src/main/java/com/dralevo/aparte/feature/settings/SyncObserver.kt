package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.sync.SyncControl

/** Observes the sync status into the cloud-sync state. */
internal class SyncObserver(private val cloud: SyncControl, private val presenter: DataPresenter) {
    /**
     * Suspends for as long as status emits; cancel to stop.
     */
    suspend fun observe() {
        cloud.status
            .collect(SyncStatusCollector(presenter))
    }
}
