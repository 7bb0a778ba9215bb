package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot

import kotlinx.coroutines.flow.FlowCollector

class AiModuleMapCollector25<T>(private val downstream: FlowCollector<RecordingState>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Any value that is not a SessionSnapshot throws ClassCastException, emitting nothing.
    value as SessionSnapshot
    downstream.emit(value.state)
  }
}
