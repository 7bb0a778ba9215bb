package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Watches one meeting and exposes its [MeetingInfo] read-out. The meeting is chosen
 * with [follow]; the watching runs in [scope].
 */
class MeetingInfoPresenter(
    private val meetings: MeetingRepository,
    private val egress: EgressLog,
    private val notes: NoteRepository,
    private val groups: MeetingGroupRepository,
    private val connections: ConnectionRepository,
    private val types: MeetingTypeSource,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<MeetingInfo?>(null)

    /** The open meeting's read-out, or null before it loads or if it is gone. */
    val state: StateFlow<MeetingInfo?> = _state.asStateFlow()

    private var following: MeetingId? = null

    /**
     * The running watch for [following], or null when nothing was launched.
     */
    private var job: Job? = null

    /**
     * Start watching [meetingId]. Re-following the same id while its watch is still
     * running is a no-op; null detaches.
     */
    fun follow(meetingId: MeetingId?) {
        // Only an active watch blocks a repeat. A watch that has ended or failed restarts when the
        // same id is followed again.
        if (meetingId == following && job?.isActive == true) return
        job?.cancel()
        // Set before launching, because the collector compares against this field to drop
        // emissions from a replaced watch.
        following = meetingId
        // Cleared before the new watch emits, so the previous meeting's read-out is never shown
        // under the new id.
        _state.value = null
        if (meetingId == null) return

        job =
            scope.launch {
                // With `associate`, a model id or group id that appears twice keeps the last entry
                // seen.
                val extras =
                    combine(
                        notes.observe(meetingId),
                        groups.observeGroups(),
                        connections.observeConnections(),
                    ) { notes, groups, connections ->
                        val models =
                            connections
                                .flatMap { it.enabledModels }
                                .associate { it.id to it.displayName }
                        // Only the note count is kept. A meeting whose group id is absent from
                        // this map gets a null group name.
                        Extras(notes.size, groups.associate { it.id to it.name }, models)
                    }

                // The typed `combine` overloads take at most five flows, so the side
                // tables are joined into [Extras] first.
                combine(
                    meetings.observeMeetings().map { all -> all.firstOrNull { it.id == meetingId } },
                    meetings.observeSegments(meetingId),
                    meetings.observeSpeakers(meetingId.value),
                    egress.observeMeeting(meetingId),
                    extras,
                ) { meeting, segments, speakers, sends, extra ->
                    meeting?.let {
                        // A meeting missing from the list maps to null, so state reads as gone
                        // rather than keeping stale info.
                        MeetingStats.info(
                            meeting = it,
                            segments = segments,
                            speakers = speakers,
                            sends = sends,
                            notes = extra.notes,
                            type = it.typeId?.let { id -> types.type(id).name },
                            group = it.groupId?.let { id -> extra.groups[id] },
                            modelNames = extra.models,
                        )
                    }
                }.collect { info ->
                    // A late emission from the meeting we left must not land on the one
                    // we moved to.
                    if (following == meetingId) _state.value = info
                }
            }
    }

    /** The side tables the read-out joins in beside the meeting's own rows. */
    private data class Extras(
        val notes: Int,
        val groups: Map<Long, String>,
        val models: Map<String, String>,
    )
}
