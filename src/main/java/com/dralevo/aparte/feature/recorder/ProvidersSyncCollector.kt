package com.dralevo.aparte.feature.recorder

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProvidersSyncCollector(private val presenter: RecorderPresenter):FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false emission also overwrites ready, so readiness can drop later.
        presenter._state.update { it.copy(ready = value) }
    }
}
