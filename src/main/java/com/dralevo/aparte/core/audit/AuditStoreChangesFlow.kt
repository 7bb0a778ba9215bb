package com.dralevo.aparte.core.audit

import app.cash.sqldelight.Query

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits [Unit] for each change the source query flow reports. */
class AuditStoreChangesFlow(private val source: Flow<Query<*>>) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    // Each query re-emission becomes one Unit; the query itself is never executed here.
    source.collect(AuditStoreChangesCollector(collector))
  }
}
