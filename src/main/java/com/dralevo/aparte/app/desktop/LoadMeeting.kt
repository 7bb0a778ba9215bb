package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingRepository
import org.koin.core.scope.Scope

/** A single meeting by id. */
internal suspend fun loadMeeting(scope: Scope, id: MeetingId): Meeting? =
    scope.get<MeetingRepository>().meeting(id)
