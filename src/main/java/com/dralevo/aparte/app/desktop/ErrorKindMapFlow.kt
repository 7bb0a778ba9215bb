package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.sync.SyncStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of the wrapped SyncStatus flow.
 */
class ErrorKindMapFlow(private val flow: Flow<SyncStatus>) : Flow<ErrorKind> {
    override suspend fun collect(collector: FlowCollector<ErrorKind>) = flow.collect(ErrorKindMapCollector(collector))
}
