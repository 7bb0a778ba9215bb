package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.BarPreferences

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

// Mirrors each emitted bar preference into the shared state.
private class MainBarPreferencesCollector(private val barPreferences: MutableStateFlow<BarPreferences>) :
  FlowCollector<BarPreferences> {
  override suspend fun emit(value: BarPreferences) {
    // A StateFlow skips a value equal to its current one, so repeated identical preferences notify
    // no observers.
    barPreferences.value = value
  }
}
