package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.sync.SyncStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Presents the sync engine's status. */
internal class SyncStatusCollector(private val presenter: DataPresenter) : FlowCollector<SyncStatus> {
    override suspend fun emit(value: SyncStatus) {
        // Stores the status as-is; update atomically leaves other state fields unchanged.
        presenter._state.update { it.copy(syncStatus = value) }
    }
}
