package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.feature.meeting.MeetingStrings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Resolves a shared transcript id (or a meeting id) to the data for its preview
 * card — title, duration, speakers and the last [LAST] transcript lines. Reads the local store
 * only.
 */
class TranscriptEmbeds(
    private val meetings: MeetingRepository,
    private val format: TimeFormat,
) {
    /** The embed for a shared transcript id; `null` while the id resolves to no meeting. */
    fun byUid(uid: String): Flow<EmbedInfo?> =
        meetings.observeMeetings().map { meetings.idOf(uid) }.distinctUntilChanged().flatMapLatest { id ->
            if (id == null) flowOf(null) else byId(id)
        }

    /** The embed for a meeting's transcript, addressed by its id. */
    fun byId(id: MeetingId): Flow<EmbedInfo?> {
        // distinctUntilChanged drops emissions where the matched meeting is unchanged, so edits to
        // other meetings in the list do not rebuild this card.
        val meeting = meetings.observeMeetings()
            .map { list -> list.firstOrNull { it.id == id } }
            .distinctUntilChanged()
        val tail = meetings.observeSegments(id)
        // combine emits nothing until both flows have emitted. After that it yields null whenever
        // the meeting is absent, even if segments exist.
        return combine(meeting, tail) { m, segs ->
            m?.let {
                // Segments are sorted by startMs before takeLast, so the card shows the latest by
                // time rather than by stored order. With 5 segments it shows the two greatest
                // startMs, oldest first. lines still counts all of them.
                EmbedInfo(
                    id = it.id,
                    title = LibraryStrings.title(it, format),
                    durationMs = it.durationMs,
                    people = it.speakerCount,
                    lines = segs.size,
                    last = segs.sortedBy { seg -> seg.startMs }
                        .takeLast(LAST)
                        .map { seg -> EmbedLine(who(seg.source), seg.text) },
                )
            }
        }
    }

    /**
     * who labels every source other than MICROPHONE as the meeting.
     */
    companion object {
        /** How many of the latest transcript lines a card shows. */
        const val LAST: Int = 2

        /** Speaker label, the same vocabulary the meeting screen uses. */
        fun who(source: SourceKind): String =
            if (source == SourceKind.MICROPHONE) MeetingStrings.YOU else MeetingStrings.MEETING
    }
}
