package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.EgressEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Replaces the egress list in state with each emitted list.
 */
private class SettingsPresenterEgressCollector(private val presenter: SettingsPresenter) :
  FlowCollector<List<EgressEntry>> {
  override suspend fun emit(value: List<EgressEntry>) {
    presenter._state.update { it.copy(egress = value) }
  }
}
