/*
 * Forwards one Boolean to the wrapped collector for each list of stored connections.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.StoredConnection

import kotlinx.coroutines.flow.FlowCollector

internal class ConsentFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<List<StoredConnection>> {
    /**
     * An empty list emits false, and a connection only counts if it has both a consent time and
     * enabled models.
     */
    override suspend fun emit(value: List<StoredConnection>) =
        collector.emit(value.any { it.consentAtEpochMs != null && it.enabledModels.isNotEmpty() })
}
