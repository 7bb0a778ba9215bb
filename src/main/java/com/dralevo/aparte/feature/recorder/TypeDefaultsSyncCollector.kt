package com.dralevo.aparte.feature.recorder

import kotlinx.coroutines.flow.FlowCollector

internal class TypeDefaultsSyncCollector(private val presenter: RecorderPresenter):FlowCollector<Map<String,Long>> {
    override suspend fun emit(value: Map<String, Long>) {
        // Replaces the whole map; an empty map clears every per-type default.
        presenter.typeDefaults = value
    }
}
