package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.StoredConnection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the stored connections to whether any of them has a consent and at
 * least one enabled model.
 */
internal class ConsentFlow(private val source: Flow<List<StoredConnection>>) : Flow<Boolean> {
    /**
     * Cold: every collection re-collects the source and emits one Boolean per stored-connection
     * list.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(ConsentFlowCollector(collector))
}
