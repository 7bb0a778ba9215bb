package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteRepository
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory helpers that build the meeting info and notes presenters from the
// registered repositories, clock, write access and the app UI scope.
private fun Scope.createMeetingInfoPresenter(
    params: ParametersHolder,
): MeetingInfoPresenter =
    MeetingInfoPresenter(
        get<MeetingRepository>(),
        get<EgressLog>(),
        get<NoteRepository>(),
        get<MeetingGroupRepository>(),
        get<ConnectionRepository>(),
        get<MeetingTypeSource>(),
        get<AppScope>().ui,
    )

/**
 * Builds the notes presenter from the [NoteRepository], [MeetingRepository],
 * [WallClock], the app UI scope and [WriteAccess], all resolved from the graph,
 * plus a callback into the [MemoryWatcher].
 */
private fun Scope.createNotesPresenter(
    params: ParametersHolder,
): NotesPresenter =
    NotesPresenter(
        get<NoteRepository>(),
        get<MeetingRepository>(),
        get<WallClock>(),
        get<AppScope>().ui,
        get<WriteAccess>(),
        get<MemoryWatcher>()::onNoteChanged,
    )
