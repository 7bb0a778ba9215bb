package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.options
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.NoteMeetings
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import org.koin.core.scope.Scope

/**
 * The lambdas keep this Scope and resolve through it only when invoked. Homes are observed once,
 * at construction.
 */
private fun Scope.ongoingTranscriptPresenterDef() =
    OngoingTranscriptPresenter(
        recorder = get(),
        meetings = get(),
        pages = get(),
        ui = get<AppScope>().ui,
        homes = get<NoteMeetings>().observeHomes(),
        onNewMeeting = { ongoingNewMeetingLambda(this, it) },
        onOpenMeeting = { ongoingMeetingLambda(this, it) },
    )

private fun Scope.libraryPresenterDef(): LibraryPresenter {
    // NamingWatcher is resolved eagerly, whereas MeetingExport, RecorderPresenter and
    // MeetingTypeSource in the lambdas below are looked up on each call.
    val naming = get<NamingWatcher>()
    return LibraryPresenter(
        meetings = get(),
        clock = get(),
        timeFormat = get(),
        ui = get<AppScope>().ui,
        measurements = get(),
        templateOptions = { options(get<MeetingTypeSource>()) },
        interviewPlans = get(),
        onCopyInviteCode = { get<MeetingExport>().copy(it) },
        naming = NamingActionsAdapter(naming),
        folders = get(),
        // Starts a new meeting with the recorder's default options.
        onNewMeetingAboutFolder = { get<RecorderPresenter>().newMeeting(it) },
        pages = get(),
        notesForMeeting = get<NoteMeetings>().observe(),
        imports = get(),
        write = get(),
    )
}

private fun Scope.noteMeetingsDef() = NoteMeetings(get(), get())

private fun Scope.transcriptEmbedsDef() = TranscriptEmbeds(get(), get())

/**
 * The bound reference resolves MemoryWatcher once, when the viewer is built, so that same watcher
 * instance serves every later watch call.
 */
private fun Scope.meetingViewerDef() =
    MeetingViewer(
        meetings = get(),
        formatTime = get(),
        ui = get<AppScope>().ui,
        measurements = get(),
        memoryWatcher = get<MemoryWatcher>()::watch,
        write = get(),
        voiceProfiles = get(),
    )

// A second viewer, built the same way as the primary one.
private fun Scope.meetingViewerAltDef() =
    MeetingViewer(
        meetings = get(),
        formatTime = get(),
        ui = get<AppScope>().ui,
        measurements = get(),
        memoryWatcher = get<MemoryWatcher>()::watch,
        write = get(),
        voiceProfiles = get(),
    )

/**
 * As in the viewer, the MemoryWatcher is fixed when the presenter is built.
 */
private fun Scope.notesPresenterDef() =
    NotesPresenter(
        pages = get(),
        meetings = get(),
        clock = get(),
        ui = get<AppScope>().ui,
        write = get(),
        memoryWatcher = get<MemoryWatcher>()::watch,
    )
