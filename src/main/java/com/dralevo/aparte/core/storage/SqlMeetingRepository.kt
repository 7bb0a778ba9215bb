/*
 * Stores meetings, transcript segments and speakers in a SQLDelight database and turns its rows
 * into the core model types. Each suspending method switches to the injected dispatcher first.
 * Methods that write several rows, or read back what they just wrote through lastId or changes, do
 * so inside one transaction, so those reads see that write. The observe methods return query flows
 * mapped on the same dispatcher, which emit again when the queried tables change. Private mappers
 * at the end convert generated row classes, using fallbacks for stored enum codes that match no
 * entry.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.NameSource
import com.dralevo.aparte.core.model.NameSuggestion
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.Meeting
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * SQLDelight-backed [MeetingRepository]; every call runs on [dispatcher].
 */
class SqlMeetingRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : MeetingRepository {

    /**
     * One database instance is built from the driver and shared by every method, including the
     * private helpers.
     */
    private val db = AparteDatabase(driver)

    /**
     * Inserts the meeting, reads back its id and links it to a group. A group id whose group no
     * longer exists is dropped quietly and the meeting is still created.
     */
    override suspend fun create(
        startedAtEpochMs: Long,
        language: LanguageHint,
        title: String?,
        context: String?,
        typeId: String?,
        groupId: Long?,
        status: MeetingStatus,
    ): MeetingId = withContext(dispatcher) {
        // The insert, the lastId read and the group link commit together, so the id read is the
        // one this insert produced.
        db.transactionWithResult {
            // A title of "  " trims to "", and ifEmpty turns that into null, so a blank title is
            // stored as no title.
            db.meetingQueries.insert(
                started_at = startedAtEpochMs,
                language = language.code,
                status = status.name,
                title = title?.trim()?.ifEmpty { null },
                context = MeetingContexts.clean(context),
                type_id = typeId,
            )
            val id = db.meetingQueries.lastId().executeAsOne()
            // Only join a group that still exists.
            if (groupId != null &&
                db.meetingGroupQueries.exists(groupId).executeAsOne() > 0
            ) {
                db.meetingGroupQueries.assign(id, groupId)
            }
            MeetingId(id)
        }
    }

    /**
     * Returns true only when the update reported a changed row. When it returns false, the
     * meeting's group link is left as it was.
     */
    override suspend fun startPlanned(
        id: MeetingId,
        startedAtEpochMs: Long,
        language: LanguageHint,
        title: String?,
        context: String?,
        typeId: String?,
        groupId: Long?,
    ): Boolean = withContext(dispatcher) {
        db.transactionWithResult {
            db.meetingQueries.startPlanned(
                started_at = startedAtEpochMs,
                language = language.code,
                title = title?.trim()?.ifEmpty { null },
                context = MeetingContexts.clean(context),
                type_id = typeId,
                id = id.value,
            )
            // The change count is read inside the same transaction, so it reflects the update
            // issued just above.
            val started = db.meetingQueries.changes().executeAsOne() > 0
            if (started) {
                // Replace any earlier group link with the requested one, if that group exists.
                db.meetingGroupQueries.unassign(id.value)
                if (groupId != null &&
                    db.meetingGroupQueries.exists(groupId).executeAsOne() > 0
                ) {
                    db.meetingGroupQueries.assign(id.value, groupId)
                }
            }
            started
        }
    }

    override suspend fun setPrep(id: MeetingId, prep: String?) {
        withContext(dispatcher) {
            db.meetingQueries.setPrep(MeetingPreps.clean(prep), id.value)
        }
    }

    /**
     * Inserts the segment and returns it as read back from the database, so values filled in by
     * the query, such as the id, are in the result. The meeting id is passed twice because the
     * insert statement takes it in two positions.
     */
    override suspend fun appendSegment(meetingId: MeetingId, segment: NewSegment): Segment =
        withContext(dispatcher) {
            db.transactionWithResult {
                db.segmentQueries.insert(
                    meetingId.value,
                    meetingId.value,
                    segment.startMs,
                    segment.endMs,
                    segment.text,
                    WordsJson.encode(segment.words),
                    segment.speakerId,
                    segment.speakerSource?.name,
                    segment.source.name,
                )
                // The new segment's id is read through meetingQueries.lastId inside this
                // transaction, right after the segment insert.
                val id = db.meetingQueries.lastId().executeAsOne()
                db.segmentQueries.byId(id).executeAsOne().toSegment()
            }
        }

    override suspend fun updateStatus(meetingId: MeetingId, status: MeetingStatus) {
        withContext(dispatcher) {
            db.meetingQueries.updateStatus(status.name, meetingId.value)
        }
    }

    /**
     * Writes the status, end time, duration and optional end reason in one update; a null reason
     * is stored as null.
     */
    override suspend fun finish(
        meetingId: MeetingId,
        status: MeetingStatus,
        endedAtEpochMs: Long,
        durationMs: Long,
        endReason: EndReason?,
    ) {
        withContext(dispatcher) {
            db.meetingQueries.finish(status.name, endedAtEpochMs, durationMs, endReason?.name, meetingId.value)
        }
    }

    /**
     * Marks every meeting returned by the unfinished query as INTERRUPTED and returns their ids in
     * query order. Example: started_at 1,000,000 with the last segment ending at 90,000 ms and now
     * 1,200,000 gives endedAt = min(1,200,000, 1,090,000) = 1,090,000. A meeting with no segments
     * gets lastEnd 0, so it ends at its start time.
     */
    override suspend fun interruptUnfinished(nowEpochMs: Long): List<MeetingId> =
        withContext(dispatcher) {
            db.transactionWithResult {
                db.meetingQueries.unfinished().executeAsList().map { row ->
                    val lastEnd =
                        db.segmentQueries.lastEnd(row.id).executeAsOne().last_end ?: 0L
                    // End where the audio got to, but never later than now.
                    val endedAt = minOf(nowEpochMs, row.started_at + lastEnd)
                    // The duration already stored takes precedence, and the end of the last
                    // segment is used only when none was saved. The status is written as a plain
                    // string and read back through toMeeting's name match.
                    db.meetingQueries.finish(
                        status = "INTERRUPTED",
                        ended_at = endedAt,
                        duration_ms = row.duration_ms ?: lastEnd,
                        end_reason = null,
                        id = row.id,
                    )
                    MeetingId(row.id)
                }
            }
        }

    /**
     * Returns null when no row has this id. The group comes from a separate lookup and is null
     * when the meeting has no link.
     */
    override suspend fun meeting(id: MeetingId) = withContext(dispatcher) {
        db.meetingQueries.byId(id.value).executeAsOneOrNull()?.let {
            it.toMeeting(db.meetingGroupQueries.groupOf(id.value).executeAsOneOrNull())
        }
    }

    override suspend fun uid(id: MeetingId): String? = withContext(dispatcher) {
        db.meetingQueries.byId(id.value).executeAsOneOrNull()?.uid
    }

    override suspend fun idOf(uid: String): MeetingId? = withContext(dispatcher) {
        db.meetingQueries.idByUid(uid).executeAsOneOrNull()?.let { MeetingId(it) }
    }

    /**
     * combine emits only after both flows have produced a value, then again whenever either one
     * changes. If a meeting id appears in several member rows, associate keeps the last one.
     */
    override fun observeMeetings(): Flow<List<com.dralevo.aparte.core.model.Meeting>> = combine(
        db.meetingQueries.all().asFlow().mapToList(dispatcher),
        db.meetingGroupQueries.members().asFlow().mapToList(dispatcher),
    ) { rows, members ->
        val groups = members.associate { it.meeting_id to it.group_id }
        rows.map { it.toMeeting(groups[it.id]) }
    }

    override fun observeSegments(meetingId: MeetingId): Flow<List<Segment>> =
        db.segmentQueries.forMeeting(meetingId.value).asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.map { it.toSegment() } }

    /**
     * Wrapped in a transaction because insertSpeaker reads lastId, which must belong to its own
     * insert.
     */
    override suspend fun createSpeaker(meetingId: Long, ordinal: Int, colorIndex: Int): Speaker =
        withContext(dispatcher) {
            db.transactionWithResult {
                insertSpeaker(meetingId, ordinal, colorIndex)
            }
        }

    override suspend fun speakers(meetingId: Long): List<Speaker> =
        withContext(dispatcher) {
            db.speakerQueries.forMeeting(meetingId).executeAsList().map { it.toSpeaker() }
        }

    override fun observeSpeakers(meetingId: Long): Flow<List<Speaker>> =
        db.speakerQueries.forMeeting(meetingId).asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.map { it.toSpeaker() } }

    override suspend fun assignSpeaker(
        segmentIds: List<Long>,
        speakerId: Long?,
        source: SpeakerSource,
    ) {
        // Nothing to update for an empty list.
        if (segmentIds.isEmpty()) return
        // A single update covers the whole id list, and a null speakerId clears the speaker on
        // those segments.
        withContext(dispatcher) {
            db.segmentQueries.setSpeaker(
                speakerId = speakerId,
                source = source.name,
                ids = segmentIds,
            )
        }
    }

    /**
     * Brings a meeting's speakers into line with the layout and returns the speakers keyed by
     * layout key. Planned entries without an existingId are inserted. The others are renumbered
     * and read back. Segments are then pointed at their speakers, speakers left out of the result
     * are removed and the meeting's speaker count is stored, all in one transaction.
     */
    override suspend fun applySpeakers(
        meetingId: Long,
        layout: SpeakerLayout,
    ): Map<Int, Speaker> = withContext(dispatcher) {
        db.transactionWithResult {
            // Insert new speakers and renumber the ones that are kept.
            val byKey = layout.speakers.associate { planned ->
                val existingId = planned.existingId
                val speaker = if (existingId == null) {
                    insertSpeaker(meetingId, planned.ordinal, planned.colorIndex)
                } else {
                    db.speakerQueries.renumber(planned.ordinal.toLong(), planned.colorIndex.toLong(), existingId)
                    db.speakerQueries.byId(existingId).executeAsOne().toSpeaker()
                }
                planned.key to speaker
            }

            // An assignment whose key matches no planned speaker looks up null, so that segment's
            // automatic speaker is cleared.
            for ((segmentId, key) in layout.assignments) {
                db.segmentQueries.setAutoSpeaker(byKey[key]?.id, segmentId)
            }

            // The kept ids are passed in so that the delete query can leave the speakers just
            // inserted or renumbered alone.
            db.speakerQueries.deleteUnreferenced(meetingId, byKey.values.map { it.id })
            // The stored speaker count is the number of distinct keys, so duplicate keys in the
            // layout count once.
            db.meetingQueries.setSpeakerCount(byKey.size.toLong(), meetingId)
            byKey
        }
    }

    /**
     * The steps run in one transaction, and the from speaker is deleted last, after its segments,
     * name and suggestion have been passed to into. The suggestion is then cleared when into
     * already has a name.
     */
    override suspend fun mergeSpeakers(meetingId: Long, from: Long, into: Long): Unit =
        withContext(dispatcher) {
            db.transaction {
                db.segmentQueries.reassign(into = into, meetingId = meetingId, `from` = from)
                db.speakerQueries.inheritName(`from` = from, into = into)
                db.speakerQueries.inheritSuggestion(`from` = from, into = into)
                db.speakerQueries.clearSuggestionIfNamed(into)
                db.speakerQueries.delete(from)
            }
        }

    /**
     * Deletes the meeting's empty speakers, counts those left and stores that count on the
     * meeting. The returned number is that count.
     */
    override suspend fun pruneSpeakers(meetingId: Long): Int = withContext(dispatcher) {
        db.transactionWithResult {
            db.speakerQueries.deleteEmpty(meetingId)
            val remaining = db.speakerQueries.countForMeeting(meetingId).executeAsOne()
            db.meetingQueries.setSpeakerCount(remaining, meetingId)
            remaining.toInt()
        }
    }

    override suspend fun segments(meetingId: MeetingId): List<Segment> =
        withContext(dispatcher) {
            db.segmentQueries.forMeeting(meetingId.value).executeAsList().map { it.toSegment() }
        }

    /**
     * Returns null when the segment does not exist, and returns the row unchanged when the trimmed
     * text is blank. The baseline is original_text once the segment has been edited, and text
     * before that. Example: "Helo" edited to "Hello" calls editText. Editing it back to "Helo"
     * matches the original and calls restoreText. Sending "Hello" again with the same model writes
     * nothing, while a different model writes again.
     */
    override suspend fun editSegment(
        segmentId: Long,
        text: String,
        model: String?,
    ): Segment? = withContext(dispatcher) {
        db.transactionWithResult {
            val row = db.segmentQueries.byId(segmentId).executeAsOneOrNull() ?: return@transactionWithResult null
            val clean = text.trim()
            if (clean.isNotEmpty()) {
                val original = row.original_text ?: row.text
                when {
                    clean == original -> db.segmentQueries.restoreText(segmentId)
                    clean != row.text || model != row.edited_model ->
                        db.segmentQueries.editText(text = clean, model = model, id = segmentId)
                }
            }
            db.segmentQueries.byId(segmentId).executeAsOne().toSegment()
        }
    }

    /**
     * restoreText runs even for an id with no row. In that case the read-back finds nothing and
     * the result is null.
     */
    override suspend fun restoreSegment(segmentId: Long): Segment? = withContext(dispatcher) {
        db.transactionWithResult {
            db.segmentQueries.restoreText(segmentId)
            db.segmentQueries.byId(segmentId).executeAsOneOrNull()?.toSegment()
        }
    }

    /**
     * Splits one segment into several. The first piece overwrites the original row, keeping its id
     * and seq, and the other pieces are inserted at the seq values that follow. executeAsOne
     * throws when the segment is missing. An empty list returns the original segment untouched.
     */
    override suspend fun splitSegment(
        segmentId: Long,
        pieces: List<NewSegment>,
    ): List<Segment> = withContext(dispatcher) {
        db.transactionWithResult {
            val original = db.segmentQueries.byId(segmentId).executeAsOne()
            if (pieces.isEmpty()) return@transactionWithResult listOf(original.toSegment())

            val first = pieces.first()
            db.segmentQueries.rewrite(
                startMs = first.startMs,
                endMs = first.endMs,
                text = first.text,
                wordsJson = WordsJson.encode(first.words),
                speakerId = first.speakerId,
                source = first.speakerSource?.name,
                id = segmentId,
            )

            // Open a gap in the sequence right after the kept row so the
            // follow-ups can be inserted in place.
            val extra = pieces.size - 1L
            // Example: a segment at seq 4 split into three pieces gives extra = 2, so room is made
            // for seq 5 and 6 before anything is inserted.
            if (extra > 0) {
                db.segmentQueries.moveSeqAside(extra, original.meeting_id, original.seq)
                db.segmentQueries.restoreSeq(original.meeting_id)
            }

            // offset counts from 0 over the remaining pieces, so they land at original.seq + 1, +
            // 2 and so on, in list order.
            val inserted = pieces.drop(1).mapIndexed { offset, piece ->
                db.segmentQueries.insertAt(
                    meeting_id = original.meeting_id,
                    seq = original.seq + 1 + offset,
                    start_ms = piece.startMs,
                    end_ms = piece.endMs,
                    text = piece.text,
                    words_json = WordsJson.encode(piece.words),
                    speaker_id = piece.speakerId,
                    speaker_source = piece.speakerSource?.name,
                    source = piece.source.name,
                )
                // Each insert's id is read immediately, so inserted keeps the new ids in piece
                // order for the read-back below.
                db.meetingQueries.lastId().executeAsOne()
            }

            (listOf(segmentId) + inserted).map { db.segmentQueries.byId(it).executeAsOne().toSegment() }
        }
    }

    /**
     * The name is cleaned before the dispatcher switch. When cleaning yields null, the source and
     * profile id are written as null too, so clearing a name also clears what came with it. The
     * update is limited to the given meeting.
     */
    override suspend fun nameSpeaker(
        meetingId: Long,
        speakerId: Long,
        name: String?,
        source: NameSource,
        profileId: Long?,
    ) {
        val clean = SpeakerNames.clean(name)
        withContext(dispatcher) {
            db.speakerQueries.setName(
                name = clean,
                source = clean?.let { source.name },
                profileId = clean?.let { profileId },
                id = speakerId,
                meetingId = meetingId,
            )
        }
    }

    /**
     * Returns how many suggestions were written. A suggestion whose name cleans to null is
     * skipped, writes nothing and is not counted.
     */
    override suspend fun suggestNames(
        meetingId: Long,
        suggestions: Map<Long, NameSuggestion>,
    ): Int = withContext(dispatcher) {
        db.transactionWithResult {
            suggestions.count { (speakerId, suggestion) ->
                val name = SpeakerNames.clean(suggestion.name) ?: return@count false
                db.speakerQueries.setSuggestion(
                    name = name,
                    model = suggestion.model,
                    evidence = SpeakerNames.encodeEvidence(suggestion.evidence),
                    memory = suggestion.memory,
                    id = speakerId,
                    meetingId = meetingId,
                )
                // Count only the suggestions that were actually written.
                db.speakerQueries.changes().executeAsOne() > 0
            }
        }
    }

    override suspend fun clearNameSuggestion(meetingId: Long, speakerId: Long) {
        withContext(dispatcher) {
            db.speakerQueries.clearSuggestion(speakerId, meetingId)
        }
    }

    /**
     * Adds the current suggestion to the speaker's rejected names. Nothing happens when the
     * speaker is missing, belongs to another meeting or has no suggestion. Only the rejected list
     * is written here.
     */
    override suspend fun rejectNameSuggestion(meetingId: Long, speakerId: Long) {
        withContext(dispatcher) {
            db.transaction {
                val speaker = db.speakerQueries.byId(speakerId).executeAsOneOrNull()
                    ?: return@transaction
                if (speaker.meeting_id != meetingId) return@transaction
                val rejected = speaker.suggested_name ?: return@transaction
                val names = SpeakerNames.decode(speaker.rejected_names)
                // The duplicate check ignores case. Example: with ["Anna"] already rejected,
                // rejecting "anna" leaves the list as it is.
                val next = if (names.any { it.equals(rejected, ignoreCase = true) }) {
                    names
                } else {
                    names + rejected
                }
                db.speakerQueries.setRejected(
                    rejected = SpeakerNames.encode(next),
                    id = speakerId,
                    meetingId = meetingId,
                )
            }
        }
    }

    /**
     * The title is trimmed and cut to MAX_TITLE characters before the empty check. A blank title
     * is stored as null, which removes the name.
     */
    override suspend fun renameMeeting(id: MeetingId, title: String?) {
        withContext(dispatcher) {
            db.meetingQueries.rename(
                title = title?.trim()?.take(MAX_TITLE)?.ifEmpty { null },
                id = id.value,
            )
        }
    }

    /**
     * Cleaning and the empty check happen before any database work, so a blank title returns false
     * without a query. Returns true only when the conditional update changed a row.
     */
    override suspend fun nameIfUnnamed(id: MeetingId, title: String): Boolean {
        val clean = title.trim().take(MAX_TITLE)
        if (clean.isEmpty()) return false
        return withContext(dispatcher) {
            db.transactionWithResult {
                db.meetingQueries.nameIfUnnamed(title = clean, id = id.value)
                db.meetingQueries.changes().executeAsOne() > 0
            }
        }
    }

    override suspend fun setContext(id: MeetingId, context: String?) {
        withContext(dispatcher) {
            db.meetingQueries.setContext(MeetingContexts.clean(context), id.value)
        }
    }

    override suspend fun setType(id: MeetingId, typeId: String?) {
        withContext(dispatcher) {
            db.meetingQueries.setType(typeId, id.value)
        }
    }

    /**
     * Adds up characters, segments and duration from the stored meetings. Returns null when the
     * total duration is zero or less, instead of returning totals that have no time base.
     */
    override suspend fun speechRate(): SpeechRate? = withContext(dispatcher) {
        val totals = db.meetingQueries.speechRate().executeAsOne()
        SpeechRate(totals.chars, totals.segments, totals.duration).takeIf { it.durationMs > 0 }
    }

    override suspend fun deleteMeeting(id: MeetingId) {
        withContext(dispatcher) {
            db.meetingQueries.delete(id.value)
        }
    }

    /**
     * The ignore entry and the delete commit together. A missing row or a null uid skips the
     * ignore step and only runs the delete.
     */
    override suspend fun deleteLocalCopy(id: MeetingId) = withContext(dispatcher) {
        db.transaction {
            // Record the uid as ignored for sync before the row is deleted.
            db.meetingQueries.byId(id.value).executeAsOneOrNull()?.uid?.let {
                db.syncQueries.ignore(it)
            }
            db.meetingQueries.delete(id.value)
        }
    }

    /**
     * FtsQuery.of returning null ends the search with an empty list before any database access. A
     * null snippet in a result row becomes an empty string.
     */
    override suspend fun searchSegments(query: String, limit: Int): List<SegmentHit> {
        val match = FtsQuery.of(query) ?: return emptyList()
        return withContext(dispatcher) {
            db.searchQueries.searchSegments(match, limit.toLong()).executeAsList().map { row ->
                SegmentHit(
                    meetingId = MeetingId(row.meeting_id),
                    segmentId = row.id,
                    seq = row.seq.toInt(),
                    startMs = row.start_ms,
                    snippet = row.snippet ?: "",
                )
            }
        }
    }

    /**
     * Has no transaction of its own. Both callers run it inside one, so the lastId read matches
     * this insert. The returned Speaker is built from the arguments and the new id, without
     * reading the row back.
     */
    private fun insertSpeaker(meetingId: Long, ordinal: Int, colorIndex: Int): Speaker {
        db.speakerQueries.insert(meetingId, ordinal.toLong(), colorIndex.toLong())
        val id = db.meetingQueries.lastId().executeAsOne()
        return Speaker(id, MeetingId(meetingId), ordinal, colorIndex)
    }

    /**
     * A suggestion object exists only when suggested_name is present. A name_source code that
     * matches no NameSource entry maps to null.
     */
    private fun com.dralevo.aparte.core.storage.db.Speaker.toSpeaker(): Speaker = Speaker(
        id = id,
        meetingId = MeetingId(meeting_id),
        ordinal = ordinal.toInt(),
        colorIndex = color_index.toInt(),
        name = label,
        suggestion = suggested_name?.let {
            NameSuggestion(
                name = it,
                model = suggested_model,
                evidence = SpeakerNames.decodeEvidence(suggested_evidence),
                memory = suggested_memory,
            )
        },
        rejectedNames = SpeakerNames.decode(rejected_names),
        // A name source only applies while the speaker has a name.
        nameSource = label?.let {
            name_source?.let { code -> NameSource.entries.find { it.name == code } }
        },
        profileId = profile_id,
    )

    /**
     * MAX_TITLE is the character cap that renameMeeting and nameIfUnnamed apply to titles.
     */
    private companion object {
        const val MAX_TITLE = 500
    }

    /**
     * A null status, or one that matches no MeetingStatus name, maps to DONE. An end_reason code
     * that matches no entry maps to null.
     */
    private fun Meeting.toMeeting(groupId: Long? = null): com.dralevo.aparte.core.model.Meeting =
        com.dralevo.aparte.core.model.Meeting(
            id = MeetingId(id),
            title = title,
            startedAtEpochMs = started_at,
            endedAtEpochMs = ended_at,
            durationMs = duration_ms,
            language = LanguageHint.fromCode(language),
            status = status?.let { code -> MeetingStatus.entries.find { it.name == code } } ?: MeetingStatus.DONE,
            speakerCount = speaker_count?.toInt(),
            context = context,
            typeId = type_id,
            endReason = end_reason?.let { code -> EndReason.entries.find { it.name == code } },
            groupId = groupId,
            prep = prep,
        )

    /**
     * A null or unknown source code maps to SourceKind.SYSTEM, and a speaker_source code that
     * matches no entry maps to null. original holds the pre-edit text and is null for a segment
     * that has never been edited.
     */
    private fun com.dralevo.aparte.core.storage.db.Segment.toSegment(): Segment = Segment(
        id = id,
        meetingId = MeetingId(meeting_id),
        seq = seq.toInt(),
        startMs = start_ms,
        endMs = end_ms,
        text = text,
        words = WordsJson.decode(words_json),
        source = source?.let { code -> SourceKind.entries.find { it.name == code } } ?: SourceKind.SYSTEM,
        speakerId = speaker_id,
        speakerSource = speaker_source?.let { speakerSourceName ->
            SpeakerSource.entries.find { it.name == speakerSourceName }
        },
        original = original_text,
        editedModel = edited_model,
    )
}
