package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.SessionSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each session snapshot to the meeting that is currently active.
private class MainMapFlow(private val source: kotlinx.coroutines.flow.Flow<SessionSnapshot>) :
  Flow<MeetingId?> {
  /**
   * Each collection subscribes to the source again with a new collector, so every snapshot is
   * mapped, repeats included.
   */
  override suspend fun collect(collector: FlowCollector<MeetingId?>) =
    source.collect(MainMapCollector(collector))
}
