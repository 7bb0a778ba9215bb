package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.RecordingPreferences
import com.dralevo.aparte.core.session.RecordingSession

import kotlinx.coroutines.flow.FlowCollector

// Applies the captions setting of each emitted preference to the recording session.
private class MainCaptionsCollector(private val session: RecordingSession) :
  FlowCollector<RecordingPreferences> {
  /**
   * Runs on every emission, repeats included; a slow setCaptions call delays handling of the next
   * preference.
   */
  override suspend fun emit(value: RecordingPreferences) = session.setCaptions(value.captions)
}
