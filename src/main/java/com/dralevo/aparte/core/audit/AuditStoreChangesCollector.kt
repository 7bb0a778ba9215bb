package com.dralevo.aparte.core.audit

import app.cash.sqldelight.Query

import kotlinx.coroutines.flow.FlowCollector

internal class AuditStoreChangesCollector(
  private val collector: FlowCollector<Unit>,
) : FlowCollector<Query<*>> {
  /**
   * Drops the query and forwards only that a change happened.
   */
  override suspend fun emit(value: Query<*>) {
    collector.emit(Unit)
  }
}
