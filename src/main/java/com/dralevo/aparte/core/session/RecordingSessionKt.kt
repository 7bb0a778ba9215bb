@file:JvmName("RecordingSessionKt")

package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull

/**
 * Emits the [MeetingId] of each meeting that has ended, either as [RecordingState.Done] or as
 * [RecordingState.Interrupted]. Consecutive duplicate emissions are dropped via
 * [distinctUntilChanged].
 */
fun Flow<RecordingState>.endedMeetings(): Flow<MeetingId> =
  mapNotNull { state ->
      when (state) {
        is RecordingState.Done -> state.meetingId
        is RecordingState.Interrupted -> state.meetingId
        else -> null
      }
    }
    .distinctUntilChanged()
