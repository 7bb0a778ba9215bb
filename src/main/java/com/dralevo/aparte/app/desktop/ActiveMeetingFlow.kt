package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.SessionSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each session snapshot to whether it currently has an active meeting.
 */
internal fun Flow<SessionSnapshot>.activeMeetingFlow(): Flow<Boolean> =
    map { activeMeeting(it.state) != null }
