package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.SessionSnapshot

import kotlinx.coroutines.flow.FlowCollector

// Forwards the active meeting of each snapshot downstream.
internal class MainMapCollector(private val downstream: FlowCollector<MeetingId?>) :
  FlowCollector<SessionSnapshot> {
  /**
   * Emits once per snapshot even when the active meeting is unchanged, suspending until downstream
   * accepts it.
   */
  override suspend fun emit(value: SessionSnapshot) = downstream.emit(activeMeeting(value.state))
}
