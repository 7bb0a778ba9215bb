package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect re-runs the source and emits every snapshot's state, repeats included.
 */
class AiModuleMapFlow25(private val source: Flow<SessionSnapshot>) : Flow<RecordingState> {
  override suspend fun collect(collector: FlowCollector<RecordingState>) {
    source.collect(AiModuleMapCollector25(collector))
  }
}
