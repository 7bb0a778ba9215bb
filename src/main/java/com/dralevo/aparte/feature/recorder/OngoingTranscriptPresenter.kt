package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * Exposes the ongoing recording as a single [OngoingTranscript] row: meeting id, phase and
 * elapsed time follow the recorder snapshot, the title comes from the meeting, and the
 * optional linked page comes from [homes].
 */
class OngoingTranscriptPresenter(
    control: RecorderControl,
    meetings: MeetingRepository,
    pages: PageRepository,
    scope: CoroutineScope,
    /** meeting id → linked page id; the page row supplies its title. */
    homes: Flow<Map<MeetingId, Long>> = flowOf(emptyMap()),
    private val openPage: (Long) -> Unit = {},
    private val openMeeting: (MeetingId) -> Unit = {},
) {
    // Because elapsedMs is part of the triple, only snapshots repeating the same id, phase and
    // time are dropped.
    private val live: Flow<Triple<MeetingId, OngoingPhase, Long>?> =
        control.snapshot.map { snapshot ->
            when (val state = snapshot.state) {
                is RecordingState.Recording ->
                    Triple(state.meetingId, OngoingPhase.RECORDING, snapshot.elapsedMs)
                is RecordingState.Paused ->
                    Triple(state.meetingId, OngoingPhase.PAUSED, snapshot.elapsedMs)
                is RecordingState.Finalizing ->
                    Triple(state.meetingId, OngoingPhase.FINALIZING, snapshot.elapsedMs)
                // Any other state has no ongoing recording to show.
                else -> null
            }
        }.distinctUntilChanged()

    // Each source starts with an empty value, so a row appears as soon as the recorder reports a
    // recording, without waiting for the repositories or homes. The row then fills in as they
    // emit.
    val state: StateFlow<OngoingTranscript?> = combine(
        live,
        meetings.observeMeetings().onStart { emit(emptyList()) },
        pages.observe().onStart { emit(emptyList()) },
        homes.onStart { emit(emptyMap()) },
    ) { current, list, notes, linked ->
        current?.let { (meetingId, phase, elapsed) ->
            val meeting = list.firstOrNull { it.id == meetingId }
            // Until the meeting list loads, or when the title is blank, the row shows UNTITLED.
            val title = meeting?.title?.takeIf(String::isNotBlank) ?: OngoingStrings.UNTITLED
            val pageId = linked[meetingId]
            // The linked page's title, if the page is present and its title is not blank.
            val pageTitle = pageId?.let { id ->
                notes.firstOrNull { it.id == id }?.title?.takeIf(String::isNotBlank)
            }
            OngoingTranscript(meetingId, title, phase, elapsed, pageId, pageTitle)
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Opens the linked page when there is one, otherwise the ongoing meeting. */
    fun open() {
        // With no ongoing recording, nothing opens.
        val row = state.value ?: return
        // openPage returns Unit, which is non-null, so openMeeting runs only when pageId is null.
        // A linked page still opens even when its row is missing and pageTitle is null.
        row.pageId?.let(openPage) ?: openMeeting(row.meetingId)
    }
}
