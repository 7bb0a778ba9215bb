package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.MeetingWriter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import org.koin.core.scope.Scope

/** Creates a planned meeting in a group, selects it in the library and begins it in the assistant. */
internal suspend fun createAndOpenMeeting(scope: Scope, groupId: Long?) {
    // The cast throws ClassCastException if the bound repository is not also a MeetingWriter. The
    // meeting is created in the group.
    val id = (scope.get<MeetingRepository>() as MeetingWriter).create(
        startedAtEpochMs = scope.get<WallClock>().epochMillis(),
        language = LanguageHint.AUTO,
        groupId = groupId,
        status = MeetingStatus.PLANNED,
    )
    // Selecting and beginning need the new id, so they follow create.
    scope.get<LibraryPresenter>().select(id)
    scope.get<AssistantPresenter>().begin(id)
}
