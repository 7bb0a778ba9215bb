package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.sync.SyncStatus
import kotlinx.coroutines.flow.FlowCollector

class ErrorKindMapCollector<T>(private val collector: FlowCollector<ErrorKind>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only SyncStatus values may be emitted here; anything else throws ClassCastException.
        val it = value as SyncStatus
        collector.emit(DesktopAnalytics.syncError(it.problem))
    }
}
