/*
 * Converts between sync ledger records and rows of the local database, in both directions. On the
 * read side, read picks a builder by RecordType. The builder loads the row and its related rows
 * and wraps a JSON body in Local.Found. It answers Missing when there is no row, and Skip when the
 * record is withheld: unfinished meetings, and their transcripts, notes and messages. On the write
 * side, write picks an upsert per type that merges the arriving body over the stored row, where an
 * absent key keeps the stored value, and returns WRITTEN, PARKED when a linked parent is unknown
 * here, or DROPPED when a required field is missing or invalid. Transcripts travel in chunks of
 * 200 segments by seq, and touched, children and delete report which keys a change affects.
 */
package com.dralevo.aparte.core.sync

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.FolderMemories
import com.dralevo.aparte.core.storage.FolderNode
import com.dralevo.aparte.core.storage.FolderTree
import com.dralevo.aparte.core.storage.SpeakerColors
import com.dralevo.aparte.core.storage.SpeakerNames
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.SyncQueries
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The ledger's read and write access to an enrolled database. */
class DatabaseRecords(private val db: AparteDatabase) {

    /**
     * A getter rather than a stored field, so every use goes through db.syncQueries at the moment
     * of the call.
     */
    private val sync: SyncQueries get() = db.syncQueries

    // --- read --------------------------------------------------------------

    fun read(type: RecordType, key: String): Local = when (type) {
        // Every branch takes the uid from the record key with Keys.uid. Only the transcript branch
        // also needs Keys.index, to choose which 200-seq chunk to build.
        RecordType.MEETING -> meeting(Keys.uid(key))
        RecordType.TRANSCRIPT -> transcript(Keys.uid(key), Keys.index(key))
        RecordType.NOTE -> note(Keys.uid(key))
        RecordType.MESSAGE -> message(Keys.uid(key))
        RecordType.AGENT -> agent(Keys.uid(key))
        RecordType.GROUP -> group(Keys.uid(key))
        else -> Local.Missing
    }

    /** The transcript record keys a meeting's segments fall into: chunks of 200 by seq. */
    fun transcriptKeys(uid: String): List<String> {
        // A uid with no meeting row yields an empty list, not a failure.
        val id = sync.meetingIdByUid(uid).executeAsOneOrNull() ?: return emptyList()
        // A segment's chunk index is (seq - 1) / 200, so seq 1..200 give index 0 and seq 201 gives
        // index 1. A seq of 0 or below is clamped to index 0. distinct keeps one key per chunk, in
        // the order segmentsBySeq returns the segments.
        return sync.segmentsBySeq(id).executeAsList()
            .map { ((it.seq - 1L).coerceAtLeast(0L) / 200L) }
            .distinct()
            .map { index -> Keys.transcript(uid, index) }
    }

    /** Every record keyed under a meeting, for cascading a meeting's delete to its children. */
    fun children(uid: String): List<Change> {
        // Once the meeting row is gone this finds no id and returns nothing, which is why delete
        // collects the children before deleting.
        val id = sync.meetingIdByUid(uid).executeAsOneOrNull() ?: return emptyList()
        // The transcript Change carries only the meeting uid and no chunk index. It comes first,
        // followed by one Change per note uid and one per message uid of the meeting.
        return listOf(Change("transcript", uid)) +
            sync.noteUidsOfMeeting(id).executeAsList().map { Change("note", it) } +
            sync.messageUidsOfMeeting(id).executeAsList().map { Change("message", it) }
    }

    /** The keys a record belongs to, and sibling keys a member's record must ripple to. */
    fun touched(type: RecordType, key: String): List<Change> {
        // Only the uid part of the key survives, so every transcript chunk of one meeting yields
        // the same Changes.
        val uid = Keys.uid(key)
        return when (type) {
            // A change to a meeting or to any of its transcript chunks reports both the meeting
            // key and the transcript key, both under the meeting uid.
            RecordType.MEETING -> listOf(Change("meeting", uid), Change("transcript", uid))
            RecordType.TRANSCRIPT -> listOf(Change("transcript", uid), Change("meeting", uid))
            RecordType.NOTE -> listOf(Change("note", uid))
            RecordType.MESSAGE -> listOf(Change("message", uid))
            RecordType.AGENT -> listOf(Change("agent", uid))
            RecordType.GROUP -> listOf(Change("group", uid))
            else -> emptyList()
        }
    }

    /** Deletes a record locally and returns the keys the deletion touched. */
    fun delete(type: RecordType, key: String): List<Change> {
        val uid = Keys.uid(key)
        return when (type) {
            RecordType.MEETING -> {
                // The children are collected before the meeting row is gone.
                val cascade = children(uid) + Change("meeting", uid)
                // The cascade list was built from the rows as they stood before this call. The
                // meeting's own Change comes last in it.
                sync.deleteMeetingByUid(uid)
                cascade
            }
            RecordType.TRANSCRIPT -> {
                // With no meeting row nothing is deleted, but the transcript and meeting Changes
                // are still returned.
                sync.meetingIdByUid(uid).executeAsOneOrNull()?.let { id ->
                    val (from, to) = range(Keys.index(key))
                    // This is the query writeTranscript uses, here given an empty list of seqs to
                    // keep. The whole from..to range of this chunk is therefore the target; for
                    // index 1 that is seq 201..400.
                    sync.deleteSegmentsOutside(id, from, to, emptyList())
                }
                listOf(Change("transcript", uid), Change("meeting", uid))
            }
            // For notes, messages, agents and groups, the Change list is built first and the row
            // is deleted inside also. The list is returned whether or not a row existed.
            RecordType.NOTE -> listOf(Change("note", uid)).also { sync.deleteNoteByUid(uid) }
            RecordType.MESSAGE -> listOf(Change("message", uid)).also { sync.deleteMessageByUid(uid) }
            RecordType.AGENT -> listOf(Change("agent", uid)).also { sync.deleteAgentByUid(uid) }
            RecordType.GROUP -> listOf(Change("group", uid)).also { sync.deleteGroupByUid(uid) }
            else -> emptyList()
        }
    }

    /**
     * Builds the meeting body from its scalar columns, plus the speaker palette as [ordinal,
     * colorIndex] pairs, custom names as [ordinal, name] pairs, and the folder membership as a
     * group uid. writeMeeting reads these same keys back.
     */
    private fun meeting(uid: String): Local {
        val row = sync.meetingByUid(uid).executeAsOneOrNull() ?: return Local.Missing
        // A meeting that is not finished is not pushed.
        if (row.status !in SYNCED) return Local.Skip
        // distinctBy keeps the first row seen for each ordinal, in forMeeting's order, so both
        // speaker arrays hold at most one entry per ordinal.
        val speakers = db.speakerQueries.forMeeting(row.id).executeAsList()
            .distinctBy { it.ordinal } // one speaker per ordinal.
        // The group key is always in the body, even as JsonNull. A receiving writeMeeting
        // therefore always applies the membership it carries.
        val group = sync.groupUidOfMeeting(row.id).executeAsOneOrNull()?.uid // plain uid.
        // Nullable columns go through value, which turns null into JsonNull. Every key is present
        // even when the column is empty.
        val body = mapOf<String, JsonElement>(
            "startedAt" to JsonPrimitive(row.started_at),
            "endedAt" to value(row.ended_at),
            "durationMs" to value(row.duration_ms),
            "language" to JsonPrimitive(row.language),
            "status" to JsonPrimitive(row.status),
            "title" to value(row.title),
            "context" to value(row.context),
            "typeId" to value(row.type_id),
            "prep" to value(row.prep),
            "speakerCount" to value(row.speaker_count),
            "endReason" to value(row.end_reason),
            "speakers" to JsonArray(speakers.map { JsonArray(listOf(JsonPrimitive(it.ordinal), JsonPrimitive(it.color_index))) }),
            "speakerNames" to JsonArray(speakers.mapNotNull { speaker ->
                // Only speakers with a custom name.
                speaker.label?.let { name -> JsonArray(listOf(JsonPrimitive(speaker.ordinal), JsonPrimitive(name))) }
            }),
            "group" to value(group),
        )
        // The parent slot is null because a meeting has no owner record. Notes, messages and
        // transcripts put their meeting uid there.
        return Local.Found(LocalRecord(RecordType.MEETING, Keys.meeting(uid), uid, null, body))
    }

    /**
     * Builds one 200-seq chunk of a meeting's transcript. Speakers are given as ordinals rather
     * than local speaker row ids.
     */
    private fun transcript(uid: String, index: Long): Local {
        val row = sync.meetingByUid(uid).executeAsOneOrNull() ?: return Local.Missing
        // Withheld like the meeting it belongs to.
        if (row.status !in SYNCED) return Local.Skip
        val (from, to) = range(index)
        // Every segment of the meeting is loaded and then filtered in memory. For index 0, only
        // seq 1..200 are kept.
        val segments = sync.segmentsBySeq(row.id).executeAsList().filter { it.seq in from..to }
        // A chunk with no segments reads as Missing, not as a record with an empty list.
        if (segments.isEmpty()) return Local.Missing
        // Maps local speaker ids to ordinals. writeTranscript later turns an ordinal back into a
        // local id with speakerIdByOrdinal. A segment whose speaker id has no entry here is sent
        // with a null speaker.
        val ordinals = db.speakerQueries.forMeeting(row.id).executeAsList().associate { it.id to it.ordinal }
        val body = mapOf<String, JsonElement>(
            "meeting" to JsonPrimitive(uid),
            "index" to JsonPrimitive(index),
            "segments" to JsonArray(segments.map { segment ->
                JsonObject(
                    mapOf(
                        "seq" to JsonPrimitive(segment.seq),
                        "start" to JsonPrimitive(segment.start_ms),
                        "end" to JsonPrimitive(segment.end_ms),
                        "text" to JsonPrimitive(segment.text),
                        "speaker" to value(segment.speaker_id?.let { ordinals[it] }),
                        "speakerSource" to value(segment.speaker_source),
                        "source" to JsonPrimitive(segment.source),
                        "words" to words(segment.words_json),
                        "original" to value(segment.original_text),
                        "editedModel" to value(segment.edited_model),
                    ),
                )
            }),
        )
        // Unlike the other types, the record name comes from Keys.transcriptName, and the meeting
        // uid fills the parent slot.
        return Local.Found(LocalRecord(RecordType.TRANSCRIPT, Keys.transcript(uid, index), Keys.transcriptName(uid, index), uid, body))
    }

    private fun note(uid: String): Local {
        val row = sync.noteByUid(uid).executeAsOneOrNull() ?: return Local.Missing
        // A note whose row has no meeting uid is withheld instead of being sent without an owner.
        val meeting = row.meeting_uid ?: return Local.Skip
        // A note of an unfinished meeting waits for its meeting.
        if (row.meeting_status !in SYNCED) return Local.Skip
        val body = mapOf<String, JsonElement>(
            "meeting" to JsonPrimitive(meeting),
            "text" to JsonPrimitive(row.text),
            "anchorMs" to value(row.anchor_ms),
            "segmentSeq" to value(row.segment_seq),
            "quote" to value(row.quote),
            "createdAt" to JsonPrimitive(row.created_at),
            "updatedAt" to JsonPrimitive(row.updated_at),
        )
        // The key is built inline as note:uid, while meetings and transcripts use Keys helpers.
        return Local.Found(LocalRecord(RecordType.NOTE, "note:$uid", uid, meeting, body))
    }

    // Only finished answers of finished meetings are pushed.
    private fun message(uid: String): Local {
        val row = sync.messageByUid(uid).executeAsOneOrNull() ?: return Local.Missing
        val meeting = row.meeting_uid ?: return Local.Skip
        // FAILED and REFUSED answers count as finished and are pushed like DONE. Any other status
        // is withheld until it changes.
        if (row.meeting_status !in SYNCED || row.status !in FINISHED_MESSAGES) return Local.Skip
        val body = mapOf<String, JsonElement>(
            "meeting" to JsonPrimitive(meeting),
            "anchorMs" to JsonPrimitive(row.anchor_ms),
            "skillId" to JsonPrimitive(row.skill_id),
            "skillVersion" to JsonPrimitive(row.skill_version),
            "question" to value(row.question),
            "providerLabel" to JsonPrimitive(row.provider_label),
            "model" to JsonPrimitive(row.model),
            "contentText" to JsonPrimitive(row.content_text),
            "contentJson" to value(row.content_json),
            "status" to JsonPrimitive(row.status),
            "error" to value(row.error),
            "inputTokens" to value(row.input_tokens),
            "outputTokens" to value(row.output_tokens),
            "createdAt" to JsonPrimitive(row.created_at),
            "code" to JsonPrimitive(row.code),
            "title" to value(row.title),
        )
        return Local.Found(LocalRecord(RecordType.MESSAGE, "message:$uid", uid, meeting, body))
    }

    private fun agent(uid: String): Local {
        // Agents have no meeting and no status check, so every agent row that exists is found.
        val row = sync.agentByUid(uid).executeAsOneOrNull() ?: return Local.Missing
        val body = mapOf<String, JsonElement>(
            "name" to JsonPrimitive(row.name),
            "description" to JsonPrimitive(row.description),
            "instructions" to JsonPrimitive(row.instructions),
            "command" to value(row.command),
            "scope" to JsonPrimitive(row.scope),
            "maxOutputTokens" to JsonPrimitive(row.max_output_tokens),
            "enabled" to JsonPrimitive(row.enabled),
            "version" to JsonPrimitive(row.version),
            "createdAt" to JsonPrimitive(row.created_at),
            "updatedAt" to JsonPrimitive(row.updated_at),
            "trigger" to JsonPrimitive(row.trigger_text),
            "automatic" to JsonPrimitive(row.automatic),
        )
        return Local.Found(LocalRecord(RecordType.AGENT, "agent:$uid", uid, null, body))
    }

    private fun group(uid: String): Local {
        val row = sync.groupByUid(uid).executeAsOneOrNull() ?: return Local.Missing
        // The folder memory row is optional. Without one, the four memory keys are all sent as
        // JsonNull.
        val memory = db.folderMemoryQueries.byGroup(row.id).executeAsOneOrNull()
        val body = mapOf<String, JsonElement>(
            "name" to JsonPrimitive(row.name),
            "color" to value(row.color_index),
            "order" to JsonPrimitive(row.sort_order),
            "createdAt" to JsonPrimitive(row.created_at),
            "types" to JsonArray(sync.typesOfGroup(uid).executeAsList().map { JsonPrimitive(it) }),
            // Subfolder placement rides as a plain uid, null for root.
            "parentGroup" to value(row.parent_id?.let { sync.groupUidById(it).executeAsOneOrNull()?.uid }),
            // The folder's memory (folder_memory).
            "memory" to value(memory?.text),
            "memorySummary" to value(memory?.summary),
            "memoryHash" to value(memory?.source_hash),
            "memoryAt" to value(memory?.updated_at),
            "privateNumbers" to JsonPrimitive(row.private_numbers),
        )
        return Local.Found(LocalRecord(RecordType.GROUP, "group:$uid", uid, null, body))
    }

    /**
     * Malformed JSON, or JSON that parses to something other than an array, is sent as an empty
     * array. The transcript record is not failed over one segment's words.
     */
    private fun words(json: String): JsonElement =
        runCatching { Json.parseToJsonElement(json) as? JsonArray }.getOrNull() ?: JsonArray(emptyList())

    /** The seq range a transcript record holds: 200 segments per index, starting at seq 1. */
    private fun range(index: Long): Pair<Long, Long> = (index * 200L + 1L) to ((index + 1L) * 200L)

    // --- write -------------------------------------------------------------

    /**
     * Upsert a record's body. With [lenient], a link to a parent this database does not know yet
     * is left out instead of parking the record.
     */
    fun write(type: RecordType, key: String, body: Map<String, JsonElement>, lenient: Boolean): WriteResult = when (type) {
        // Only the meeting, note and group writers take lenient. A transcript or message whose
        // meeting is unknown parks whatever lenient says.
        RecordType.MEETING -> writeMeeting(Keys.uid(key), body, lenient)
        RecordType.TRANSCRIPT -> writeTranscript(Keys.uid(key), Keys.index(key), body)
        RecordType.NOTE -> writeNote(Keys.uid(key), body, lenient)
        RecordType.MESSAGE -> writeMessage(Keys.uid(key), body)
        RecordType.AGENT -> writeAgent(Keys.uid(key), body)
        RecordType.GROUP -> writeGroup(Keys.uid(key), body, lenient)
        else -> WriteResult.DROPPED
    }

    /**
     * Upserts a meeting, then its speakers, their names and the folder membership. Everything is
     * done in that order, because the speaker and membership steps need the meeting's row id.
     */
    private fun writeMeeting(uid: String, body: Map<String, JsonElement>, lenient: Boolean): WriteResult {
        val existing = sync.meetingByUid(uid).executeAsOneOrNull()
        // Never let a peer overwrite a meeting that is not finished locally.
        if (existing != null && existing.status !in SYNCED) return WriteResult.DROPPED
        // The membership rides the meeting record; an absent key keeps the current one.
        // A group this database does not know parks the record, unless lenient.
        val groupUid: String? = when {
            // A present group key is taken as it is. If RecordFields.text yields null, groupUid
            // stays null, and the meeting is unassigned further down.
            body.containsKey("group") -> RecordFields.text(body["group"])
            existing != null -> groupOf(existing.id)
            else -> null
        }
        // groupId is the local row id, or null when the uid is unknown here. Under lenient the
        // write goes on with a null groupId. Because the key is present, the meeting then ends up
        // unassigned.
        val groupId = groupUid?.let { sync.groupIdByUid(it).executeAsOneOrNull() }
        if (groupUid != null && groupId == null && !lenient) return WriteResult.PARKED

        // Each field takes the body value when its key is present and the stored value otherwise.
        // A missing startedAt or language, or a status outside SYNCED, drops the record before any
        // row is written.
        val values = MeetingValues(
            startedAt = writeMeetingLong(body, "startedAt", existing?.started_at) ?: return WriteResult.DROPPED,
            endedAt = writeMeetingLong(body, "endedAt", existing?.ended_at),
            durationMs = writeMeetingLong(body, "durationMs", existing?.duration_ms),
            language = writeMeetingText(body, "language", existing?.language) ?: return WriteResult.DROPPED,
            // Only a finished lifecycle is kept.
            status = writeMeetingText(body, "status", existing?.status)?.takeIf { it in SYNCED } ?: return WriteResult.DROPPED,
            title = writeMeetingText(body, "title", existing?.title),
            context = writeMeetingText(body, "context", existing?.context),
            typeId = writeMeetingText(body, "typeId", existing?.type_id),
            prep = writeMeetingText(body, "prep", existing?.prep),
            speakerCount = writeMeetingLong(body, "speakerCount", existing?.speaker_count),
            endReason = writeMeetingText(body, "endReason", existing?.end_reason),
        )
        // A new uid is inserted and a known one updated. The row id is then read back with
        // executeAsOne, which expects the row to exist now.
        if (existing == null) insertMeeting(uid, values) else updateMeeting(uid, values)

        val id = sync.meetingIdByUid(uid).executeAsOne()
        (body["speakers"] as? JsonArray)?.let { array ->
            val pairs = array.mapNotNull { element ->
                val pair = element as? JsonArray ?: return@mapNotNull null
                // A pair with a missing or non-numeric ordinal or color is skipped. The rest of
                // the record is still written.
                val ordinal = RecordFields.long(pair.getOrNull(0)) ?: return@mapNotNull null
                val color = RecordFields.long(pair.getOrNull(1)) ?: return@mapNotNull null
                ordinal to color
            }
            pairs.forEach { (ordinal, color) ->
                // A speaker already held for this ordinal is repainted in place, not inserted.
                val speaker = sync.speakerIdByOrdinal(id, ordinal).executeAsOneOrNull()
                // A new ordinal gets a speaker row. A known ordinal keeps its row id, so segments
                // linked to that speaker stay linked after the repaint.
                if (speaker == null) db.speakerQueries.insert(id, ordinal, color)
                else sync.setSpeakerColor(color, speaker)
            }
            // After the upsert, speakers whose ordinal is not in the arriving list are deleted. An
            // empty speakers array keeps none of them.
            sync.deleteSpeakersOutside(id, pairs.map { it.first })
        }
        // Speaker names; an absent key keeps the current names.
        (body["speakerNames"] as? JsonArray)?.let { array ->
            val names = array.mapNotNull { element ->
                val pair = element as? JsonArray ?: return@mapNotNull null
                // A pair with no readable ordinal, or a label that SpeakerNames.clean turns into
                // null, is skipped. That speaker's name is then cleared below.
                val ordinal = RecordFields.long(pair.getOrNull(0)) ?: return@mapNotNull null
                val label = SpeakerNames.clean(RecordFields.text(pair.getOrNull(1)))
                    ?: return@mapNotNull null
                ordinal to label
            }.toMap()
            // A speaker missing from the list has its name cleared.
            db.speakerQueries.forMeeting(id).executeAsList().forEach { speaker ->
                sync.setSpeakerName(names[speaker.ordinal], speaker.id)
            }
        }
        // Only a present key changes the membership.
        if (body.containsKey("group")) {
            // A present key with a null or unknown group unassigns the meeting. A known group is
            // assigned.
            if (groupId == null) db.meetingGroupQueries.unassign(id)
            else db.meetingGroupQueries.assign(id, groupId)
        }
        return WriteResult.WRITTEN
    }

    /**
     * Carries the merged meeting columns from writeMeeting to insertMeeting and updateMeeting.
     * startedAt, language and status are non-null here because writeMeeting drops the record when
     * any of them is missing.
     */
    private class MeetingValues(
        val title: String?,
        val startedAt: Long,
        val endedAt: Long?,
        val durationMs: Long?,
        val language: String,
        val status: String,
        val speakerCount: Long?,
        val context: String?,
        val endReason: String?,
        val typeId: String?,
        val prep: String?,
    )

    /**
     * The current membership as a uid. A body without a group key then goes through the same
     * lookup and parking check as one that carries the key.
     */
    private fun groupOf(meetingId: Long): String? =
        sync.groupUidOfMeeting(meetingId).executeAsOneOrNull()?.uid

    /**
     * A present key always replaces the fallback, even when RecordFields.long yields null for it.
     * Only an absent key keeps the stored value, so a peer can clear a column by sending the key.
     */
    private fun writeMeetingLong(body: Map<String, JsonElement>, key: String, fallback: Long?): Long? =
        if (body.containsKey(key)) RecordFields.long(body[key]) else fallback

    /**
     * The same present-key rule as writeMeetingLong, for text columns.
     */
    private fun writeMeetingText(body: Map<String, JsonElement>, key: String, fallback: String?): String? =
        if (body.containsKey(key)) RecordFields.text(body[key]) else fallback

    /**
     * The arguments follow sync.insertMeeting's parameter order, which is not the order
     * MeetingValues declares; title comes right after the uid.
     */
    private fun insertMeeting(uid: String, v: MeetingValues) = sync.insertMeeting(
        uid,
        v.title,
        v.startedAt,
        v.endedAt,
        v.durationMs,
        v.language,
        v.status,
        v.speakerCount,
        v.context,
        v.endReason,
        v.typeId,
        v.prep,
    )

    /**
     * The same columns as insertMeeting, with the uid passed last instead of first.
     */
    private fun updateMeeting(uid: String, v: MeetingValues) = sync.updateMeeting(
        v.title,
        v.startedAt,
        v.endedAt,
        v.durationMs,
        v.language,
        v.status,
        v.speakerCount,
        v.context,
        v.endReason,
        v.typeId,
        v.prep,
        uid,
    )

    /**
     * Replaces one 200-seq chunk of a meeting's segments with the arriving list. Speaker ordinals
     * are resolved to local speaker rows, which are created when missing.
     */
    private fun writeTranscript(uid: String, index: Long, body: Map<String, JsonElement>): WriteResult {
        // A transcript whose meeting is not known here is parked, whatever lenient says.
        val id = sync.meetingIdByUid(uid).executeAsOneOrNull() ?: return WriteResult.PARKED
        val array = body["segments"] as? JsonArray ?: return WriteResult.DROPPED
        // The return inside map leaves writeTranscript itself. A single element that is not an
        // object drops the whole record.
        val segments = array.map { it as? JsonObject ?: return WriteResult.DROPPED }
        // Every segment and its seq are read before a row is deleted.
        val (from, to) = range(index)
        // Every seq is read before deleteSegmentsOutside runs. A segment without a readable seq
        // drops the record before any row changes.
        val seqs = segments.map { RecordFields.long(it["seq"]) ?: return WriteResult.DROPPED }
        // Refuse a seq outside this record's range, or one that repeats.
        if (seqs.any { it !in from..to } || seqs.toSet().size != seqs.size) return WriteResult.DROPPED
        // Stored segments of this chunk whose seq is not in the arriving list are removed.
        // Segments of other chunks lie outside from..to and are not the target.
        sync.deleteSegmentsOutside(id, from, to, seqs)
        segments.zip(seqs).forEach { (segment, seq) ->
            val ordinal = RecordFields.long(segment["speaker"])
            val speakerId = ordinal?.let { speaker ->
                sync.speakerIdByOrdinal(id, speaker).executeAsOneOrNull()
                    // An ordinal this meeting has no speaker for yet gets one.
                    ?: run {
                        // The new speaker takes the color SpeakerColors gives its ordinal. A
                        // meeting record that lists the ordinal later repaints it through
                        // setSpeakerColor.
                        db.speakerQueries.insert(id, speaker, SpeakerColors.of(speaker.toInt()).toLong())
                        sync.speakerIdByOrdinal(id, speaker).executeAsOne()
                    }
            }
            // start, end, text and source are required for each segment. speakerSource may be
            // null.
            val start = RecordFields.long(segment["start"]) ?: return WriteResult.DROPPED
            val end = RecordFields.long(segment["end"]) ?: return WriteResult.DROPPED
            val text = RecordFields.text(segment["text"]) ?: return WriteResult.DROPPED
            val source = RecordFields.text(segment["source"]) ?: return WriteResult.DROPPED
            val sv = RecordFields.text(segment["speakerSource"])
            // A words field that is not an array is stored as an empty one.
            val words = (segment["words"] as? JsonArray ?: JsonArray(emptyList())).toString()
            // The key is (meeting, seq), so a second body for the same segment replaces its row
            // instead of adding one.
            val existing = sync.segmentIdBySeq(id, seq).executeAsOneOrNull()
            if (existing == null) {
                db.segmentQueries.insertAt(id, seq, start, end, text, words, speakerId, sv, source)
            } else {
                sync.updateSegment(start, end, text, words, speakerId, sv, source, existing)
            }
            // An absent edit key leaves a stored edit untouched.
            if (segment.containsKey("original")) {
                // The model is kept only together with an original text.
                val original = RecordFields.text(segment["original"])
                val model = original?.let { RecordFields.text(segment["editedModel"]) }
                // existing is null for a row inserted just above, so its id is looked up again by
                // seq.
                sync.setSegmentEdit(
                    original,
                    model,
                    existing ?: sync.segmentIdBySeq(id, seq).executeAsOne(),
                )
            }
        }
        return WriteResult.WRITTEN
    }

    private fun writeNote(uid: String, body: Map<String, JsonElement>, lenient: Boolean): WriteResult {
        val meeting = RecordFields.text(body["meeting"]) ?: return WriteResult.DROPPED
        // The note's meeting must exist here, or the note parks even when lenient. lenient only
        // relaxes the segment link.
        val id = sync.meetingIdByUid(meeting).executeAsOneOrNull() ?: return WriteResult.PARKED
        val existing = sync.noteByUid(uid).executeAsOneOrNull()
        // A note never jumps to another meeting: the owner is fixed.
        if (existing != null && existing.meeting_uid != meeting) return WriteResult.DROPPED
        // A note without text is dropped.
        val text = (if (body.containsKey("text")) RecordFields.text(body["text"]) else existing?.text)
            ?: return WriteResult.DROPPED
        // anchorMs, quote and the segment link follow the present-key rule: a present key replaces
        // the stored value and an absent one keeps it.
        val anchor = if (body.containsKey("anchorMs")) RecordFields.long(body["anchorMs"]) else existing?.anchor_ms
        // segmentSeq is read even when the key is absent, in which case it is null. That never
        // parks the note below.
        val segmentSeq = RecordFields.long(body["segmentSeq"])
        // The segment is looked up by seq within this note's meeting. A present key whose seq is
        // null or unknown gives a null link, and under lenient the note is saved without one.
        val segmentId = when {
            body.containsKey("segmentSeq") ->
                segmentSeq?.let { sync.segmentIdBySeq(id, it).executeAsOneOrNull() }
            else -> existing?.segment_id
        }
        // A segment this database does not know yet parks the note, unless lenient.
        if (segmentSeq != null && segmentId == null && !lenient) return WriteResult.PARKED
        val quote = if (body.containsKey("quote")) RecordFields.text(body["quote"]) else existing?.quote
        // createdAt and updatedAt skip the present-key rule: an unreadable value falls back to the
        // stored one. After that, createdAt defaults to 0 and updatedAt to createdAt.
        val createdAt = RecordFields.long(body["createdAt"]) ?: existing?.created_at ?: 0L
        val updatedAt = RecordFields.long(body["updatedAt"]) ?: existing?.updated_at ?: createdAt
        if (existing == null) {
            sync.insertNote(uid, id, text, anchor, segmentId, quote, createdAt, updatedAt)
        } else {
            sync.updateNote(text, anchor, segmentId, quote, createdAt, updatedAt, uid)
        }
        return WriteResult.WRITTEN
    }

    private fun writeMessage(uid: String, body: Map<String, JsonElement>): WriteResult {
        val meeting = RecordFields.text(body["meeting"]) ?: return WriteResult.DROPPED
        val id = sync.meetingIdByUid(meeting).executeAsOneOrNull() ?: return WriteResult.PARKED
        val existing = sync.messageByUid(uid).executeAsOneOrNull()
        // A message never jumps to another meeting: the owner is fixed.
        if (existing != null && existing.meeting_uid != meeting) return WriteResult.DROPPED
        // status and skillId are required. A status outside FINISHED_MESSAGES is still written,
        // because only the read side filters on it.
        val status = writeMessageText(body, "status", existing?.status) ?: return WriteResult.DROPPED
        // The other non-null columns fall back to fixed defaults: anchorMs, createdAt and code to
        // 0, skillVersion to 1, and provider, model and content text to empty strings.
        val anchorMs = writeMessageLong(body, "anchorMs", existing?.anchor_ms) ?: 0L
        val skillId = writeMessageText(body, "skillId", existing?.skill_id) ?: return WriteResult.DROPPED
        val skillVersion = writeMessageLong(body, "skillVersion", existing?.skill_version) ?: 1L
        val providerLabel = writeMessageText(body, "providerLabel", existing?.provider_label) ?: ""
        val model = writeMessageText(body, "model", existing?.model) ?: ""
        val contentText = writeMessageText(body, "contentText", existing?.content_text) ?: ""
        val createdAt = writeMessageLong(body, "createdAt", existing?.created_at) ?: 0L
        val messageCode = writeMessageLong(body, "code", existing?.code) ?: 0L
        if (existing == null) {
            // For a new row, optional columns come only from the body, with null as the fallback.
            // The update branch below falls back to the stored values instead.
            sync.insertMessage(
                uid,
                id,
                anchorMs,
                skillId,
                skillVersion,
                writeMessageText(body, "question", null),
                providerLabel,
                model,
                contentText,
                writeMessageText(body, "contentJson", null),
                status,
                writeMessageText(body, "error", null),
                writeMessageLong(body, "inputTokens", null),
                writeMessageLong(body, "outputTokens", null),
                createdAt,
                messageCode,
                writeMessageText(body, "title", null),
            )
        } else {
            sync.updateMessage(
                anchorMs,
                skillId,
                skillVersion,
                writeMessageText(body, "question", existing.question),
                providerLabel,
                model,
                contentText,
                writeMessageText(body, "contentJson", existing.content_json),
                status,
                writeMessageText(body, "error", existing.error),
                writeMessageLong(body, "inputTokens", existing.input_tokens),
                writeMessageLong(body, "outputTokens", existing.output_tokens),
                createdAt,
                messageCode,
                writeMessageText(body, "title", existing.title),
                uid,
            )
        }
        return WriteResult.WRITTEN
    }

    /**
     * The same present-key rule as the meeting helpers, kept separately for messages.
     */
    private fun writeMessageLong(body: Map<String, JsonElement>, key: String, fallback: Long?): Long? =
        if (body.containsKey(key)) RecordFields.long(body[key]) else fallback

    private fun writeMessageText(body: Map<String, JsonElement>, key: String, fallback: String?): String? =
        if (body.containsKey(key)) RecordFields.text(body[key]) else fallback

    private fun writeAgent(uid: String, body: Map<String, JsonElement>): WriteResult {
        val existing = sync.agentByUid(uid).executeAsOneOrNull()
        val name = writeAgentText(body, "name", existing?.name) ?: return WriteResult.DROPPED
        // A command another agent already holds is left out.
        val command = writeAgentText(body, "command", existing?.command)?.takeIf {
            // commandTaken is given the command and this agent's uid, and a non-zero count leaves
            // the command null on this row. The agent itself is still written.
            sync.commandTaken(it, uid).executeAsOne() == 0L
        }
        val description = writeAgentText(body, "description", existing?.description) ?: ""
        val instructions = writeAgentText(body, "instructions", existing?.instructions) ?: ""
        // name, scope and maxOutputTokens are required. enabled and version default to 1,
        // automatic to 0, and updatedAt to createdAt.
        val scope = writeAgentText(body, "scope", existing?.scope) ?: return WriteResult.DROPPED
        val maxOutputTokens = writeAgentLong(body, "maxOutputTokens", existing?.max_output_tokens)
            ?: return WriteResult.DROPPED
        val enabled = writeAgentLong(body, "enabled", existing?.enabled) ?: 1L
        val version = writeAgentLong(body, "version", existing?.version) ?: 1L
        val createdAt = writeAgentLong(body, "createdAt", existing?.created_at) ?: 0L
        val updatedAt = writeAgentLong(body, "updatedAt", existing?.updated_at) ?: createdAt
        val trigger = writeAgentText(body, "trigger", existing?.trigger_text) ?: ""
        val automatic = writeAgentLong(body, "automatic", existing?.automatic) ?: 0L
        if (existing == null) {
            sync.insertAgent(
                uid,
                name,
                description,
                instructions,
                command,
                scope,
                maxOutputTokens,
                enabled,
                version,
                createdAt,
                updatedAt,
                trigger,
                automatic,
            )
        } else {
            sync.updateAgent(
                name,
                description,
                instructions,
                command,
                scope,
                maxOutputTokens,
                enabled,
                version,
                createdAt,
                updatedAt,
                trigger,
                automatic,
                uid,
            )
        }
        return WriteResult.WRITTEN
    }

    /**
     * The same present-key rule, kept separately for agents.
     */
    private fun writeAgentLong(body: Map<String, JsonElement>, key: String, fallback: Long?): Long? =
        if (body.containsKey(key)) RecordFields.long(body[key]) else fallback

    private fun writeAgentText(body: Map<String, JsonElement>, key: String, fallback: String?): String? =
        if (body.containsKey(key)) RecordFields.text(body[key]) else fallback

    private fun writeGroup(uid: String, body: Map<String, JsonElement>, lenient: Boolean): WriteResult {
        val existing = sync.groupByUid(uid).executeAsOneOrNull()
        // A folder is never its own parent. A parent this database does not know parks the
        // record, unless lenient; an absent key keeps the local placement.
        val parentUid = if (body.containsKey("parentGroup")) {
            // A parentGroup equal to the folder's own uid becomes null, which places the folder at
            // root.
            RecordFields.text(body["parentGroup"])?.takeIf { it != uid }
        } else {
            // With no parentGroup key, parentUid is null, so nothing parks here. The stored parent
            // is kept further down.
            null
        }
        // parentKnown holds the parent's local row id, not a flag. placed receives it as the
        // target.
        val parentKnown = parentUid?.let { sync.groupIdByUid(it).executeAsOneOrNull() }
        if (parentUid != null && parentKnown == null && !lenient) return WriteResult.PARKED
        // The name is trimmed, and a blank or missing one drops the folder.
        val name = (if (body.containsKey("name")) RecordFields.text(body["name"]) else existing?.name)
            ?.trim()?.takeIf { it.isNotEmpty() } ?: return WriteResult.DROPPED
        // color follows the present-key rule, so a present null clears it. order and createdAt
        // replace the stored value only when readable.
        val color = if (body.containsKey("color")) RecordFields.long(body["color"]) else existing?.color_index
        val sortOrder = RecordFields.long(body["order"]) ?: existing?.sort_order ?: 0L
        val createdAt = RecordFields.long(body["createdAt"]) ?: existing?.created_at ?: 0L
        // A present key places the folder through placed, which returns root when the tree refuses
        // the move. Under lenient, an unknown parent also lands at root.
        val parentId = if (body.containsKey("parentGroup")) {
            placed(existing?.id, parentKnown)
        } else {
            existing?.parent_id
        }
        if (existing == null) {
            sync.insertGroup(uid, name, color, sortOrder, createdAt, parentId)
        } else {
            sync.updateGroup(name, color, sortOrder, createdAt, parentId, uid)
        }
        // Only a present, numeric value changes the privacy flag.
        if (body.containsKey("privateNumbers")) {
            // Any non-zero number is stored as 1. A present but unreadable value leaves the flag
            // as it was.
            RecordFields.long(body["privateNumbers"])?.let { incoming ->
                sync.setGroupPrivateNumbers(if (incoming != 0L) 1L else 0L, uid)
            }
        }
        // The id is read back because a new folder's row exists only after insertGroup.
        sync.groupIdByUid(uid).executeAsOneOrNull()?.let { id -> writeFolderMemory(id, body) }
        // The folder's types are replaced by the arriving list; an absent key keeps them.
        (body["types"] as? JsonArray)?.mapNotNull { RecordFields.text(it) }?.let { types ->
            sync.groupIdByUid(uid).executeAsOneOrNull()?.let { groupId ->
                sync.clearGroupTypesOutside(groupId, types)
                // The types not in the list are cleared first, then each listed type is assigned
                // to this folder.
                types.forEach { sync.setGroupType(it, groupId) }
            }
        }
        return WriteResult.WRITTEN
    }

    /**
     * Takes an arriving folder memory unless its text is unchanged or it is older than the local
     * one; the replaced local text goes to history.
     */
    private fun writeFolderMemory(groupId: Long, body: Map<String, JsonElement>) {
        // A missing or blank memory text leaves the local memory as it is, and the whole step is
        // skipped.
        val text = RecordFields.text(body["memory"])?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val queries = db.folderMemoryQueries
        val local = queries.byGroup(groupId).executeAsOneOrNull()
        // A missing timestamp counts as 0. It then loses to any local memory with a positive
        // updated_at, and wins only when there is no local row.
        val incomingAt = RecordFields.long(body["memoryAt"]) ?: 0L

        // Equal timestamps with different text let the arriving memory win. With a local memory at
        // 500, an incoming one at 500 is taken and one at 499 is ignored.
        if (local != null && (local.text == text || incomingAt < local.updated_at)) return

        // An absent summary is stored as an empty string. A present one goes through
        // FolderMemories.cleanSummary first.
        val incomingSummary =
            (RecordFields.text(body["memorySummary"])?.let { FolderMemories.cleanSummary(it) }).orEmpty()
        val incomingHash = RecordFields.text(body["memoryHash"])

        if (local != null) {
            // The replaced local text and summary are saved as a version labeled ARRIVED and
            // stamped with the incoming time. prune is then called for this folder with 10.
            queries.addVersion(groupId, ARRIVED, local.text, local.summary, incomingAt)
            queries.prune(groupId, 10L)
        }
        // The text goes through FolderMemories.clean and is stored with the incoming summary, hash
        // and time.
        queries.put(groupId, FolderMemories.clean(text), incomingSummary, incomingHash, incomingAt)
    }

    /**
     * SYNCED is public and serves both the read and write sides. ARRIVED is a getter, so localized
     * is evaluated again on each access.
     */
    companion object {
        /** Meeting statuses that sync. */
        val SYNCED = setOf("DONE", "INTERRUPTED")

        /** Message statuses that sync. */
        private val FINISHED_MESSAGES = setOf("DONE", "FAILED", "REFUSED")

        /** The label of a memory version replaced by an arriving one. */
        private val ARRIVED: String get() = localized("~ Chegou de outro aparelho", "~ Arrived from another device")

        /**
         * Used by the read builders so that null columns become JsonNull. The key stays in the
         * body rather than being left out.
         */
        private fun value(value: Long?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
        private fun value(value: String?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
    }

    /**
     * The parent a folder may be placed under, or null (root) when the folder tree refuses the
     * placement.
     */
    private fun placed(selfId: Long?, parentId: Long?): Long? {
        // No parent means root, and the tree is not consulted.
        if (parentId == null) return null
        // The tree is rebuilt from every folder's id and parent on each call.
        val tree = FolderTree(sync.groupParents().executeAsList().map { FolderNode(it.id, it.parent_id) })
        // A folder being created is checked with canCreateIn, and an existing one with canMove
        // from its current place. A refused placement returns null, which puts the folder at root.
        return if (selfId == null) {
            parentId.takeIf { tree.canCreateIn(it) }
        } else {
            parentId.takeIf { tree.canMove(selfId, it) }
        }
    }
}
