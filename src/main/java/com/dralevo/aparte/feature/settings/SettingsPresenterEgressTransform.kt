package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.EgressEntry
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.storage.EgressLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards each list from observeRecent(kind) until that flow ends or collection is cancelled.
 */
private suspend fun FlowCollector<List<EgressEntry>>.transformLatestEgress(
  log: EgressLog,
  kind: EgressKind,
) {
  emitAll(log.observeRecent(kind))
}
