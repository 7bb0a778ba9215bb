package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.EgressKind

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EgressFilterFlow(
    private val upstream: Flow<SettingsUiState>,
) : Flow<EgressKind?> {
    /**
     * Each collect collects upstream afresh, so every collector gets its own upstream
     * subscription.
     */
    override suspend fun collect(collector: FlowCollector<EgressKind?>) {
        upstream.collect(EgressFilterCollector(collector))
    }
}
