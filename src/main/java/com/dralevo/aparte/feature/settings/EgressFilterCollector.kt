package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.EgressKind

import kotlinx.coroutines.flow.FlowCollector

// Projects `egressFilter` out of each `SettingsUiState`.
internal class EgressFilterCollector(
    private val downstream: FlowCollector<EgressKind?>,
) : FlowCollector<SettingsUiState> {
    /**
     * Forwards every state's filter, null and unchanged values included; nothing is deduplicated
     * here.
     */
    override suspend fun emit(value: SettingsUiState) = downstream.emit(value.egressFilter)
}
