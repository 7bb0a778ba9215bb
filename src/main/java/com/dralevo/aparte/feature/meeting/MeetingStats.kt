package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.ModelPrices
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.storage.EgressEntry

/**
 * The numeric summary of a meeting: talk time, duration, open length, and the AI that
 * processed it.
 *
 * "Open length" (how much of the meeting nobody was talking) comes from the gaps between
 * spoken stretches of the stored segments, so it can be computed from stored data alone.
 *
 * Pure logic over plain data, testable without Android.
 */
object MeetingStats {

    /**
     * The stats line for [meeting]: duration from its own bounds, talk time from [segments],
     * open length from the gaps between [segments], AI from [sends]. [notes] is the count of the
     * user's own notes; [type] and [group] are the AI's origin labels.
     */
    fun info(
        meeting: Meeting,
        segments: List<Segment>,
        speakers: List<Speaker>,
        sends: List<EgressEntry>,
        notes: Int = 0,
        type: String? = null,
        group: String? = null,
        modelNames: Map<String, String> = emptyMap(),
    ): MeetingInfo {
        // Without a stored duration, the last segment's end is used, and 0 if there are no
        // segments.
        val duration = meeting.durationMs ?: segments.maxOfOrNull { it.endMs } ?: 0L
        val talk = talk(segments, speakers)
        val heard = segments.mapNotNull { it.speakerId }.toSet()
        // Only speakers actually heard in a segment count; unnamed ones are filtered out below.
        val people = speakers.filter { it.id in heard }
        return MeetingInfo(
            meetingId = meeting.id,
            startedAtEpochMs = meeting.startedAtEpochMs,
            durationMs = duration,
            status = meeting.status,
            endReason = meeting.endReason,
            type = type,
            group = group,
            named = people.count { it.name != null },
            talk = talk,
            silenceMs = (duration - spoken(segments)).coerceAtLeast(0L),
            ai = ai(sends, modelNames),
            notes = notes,
        )
    }

    /** Talk time per person, largest first, each carrying its own share of the whole. */
    fun talk(segments: List<Segment>, speakers: List<Speaker>): List<TalkShare> {
        val byId = speakers.associateBy { it.id }
        // Key the talker by what the label and avatar actually depend on: which speaker's voice
        // it is and whether it is the microphone stream, never by the segment text.
        val totals = LinkedHashMap<Who, Long>()
        for (s in segments) {
            val length = s.endMs - s.startMs
            // Zero-length and reversed segments add nothing and would otherwise create empty rows.
            if (length <= 0) continue
            val who = when {
                // The microphone is checked first, so a microphone segment with a speakerId still
                // counts as you.
                s.source == SourceKind.MICROPHONE -> Who(microphone = true)
                // A speakerId missing from [speakers] falls into the shared meeting row.
                s.speakerId != null && s.speakerId in byId -> Who(speakerId = s.speakerId)
                else -> Who()
            }
            totals[who] = (totals[who] ?: 0L) + length
        }
        val totalMs = totals.values.sum()
        // The percentages need a whole to be a share of, so none of them are worth reporting
        // against nothing.
        if (totalMs <= 0L) return emptyList()
        // Insertion order is first-heard. Because the sort is stable, tied totals keep that order.
        return totals.map { (who, talkMs) ->
            val speaker = who.speakerId?.let(byId::get)
            TalkShare(
                // The microphone is you; a known speaker gets their own label; any other voice
                // goes out as the meeting.
                label = when {
                    who.microphone -> MeetingStrings.YOU
                    speaker != null -> MeetingStrings.person(speaker.ordinal, speaker.name)
                    else -> MeetingStrings.MEETING
                },
                // Only a person has a lane to share the colour of; you have your own avatar, and
                // the meeting's voices do not have one at all.
                colorIndex = speaker?.colorIndex,
                microphone = who.microphone,
                ms = talkMs,
                percent = ((talkMs * 100 + totalMs / 2) / totalMs).toInt(),
            )
        }.sortedByDescending { it.ms }
    }

    /**
     * How long anyone spoke, counting talk that overlaps exactly once: overlapping segments are
     * merged into one run before measuring, so the same second heard on two streams counts once.
     */
    fun spoken(segments: List<Segment>): Long {
        var total = 0L
        // Because of the -1/-1 start, the first segment always opens a run. The closing check
        // below adds nothing for this empty run.
        var runStart = -1L
        var runEnd = -1L
        // Segments are sorted by start so that overlapping ones can be merged in a single pass.
        // For example, [0,5], [3,8] and [10,12] become the runs [0,8] and [10,12], which gives 10
        // ms, not 12.
        for (s in segments.asSequence().filter { it.endMs > it.startMs }.sortedBy { it.startMs }) {
            // A segment starting exactly at the current run's end joins that run rather than
            // opening a new one. Either way, the total is the same.
            if (s.startMs > runEnd) {
                if (runEnd > runStart) total += runEnd - runStart
                runStart = s.startMs
                runEnd = s.endMs
            } else {
                if (s.endMs > runEnd) runEnd = s.endMs
            }
        }
        // This closes the last open run, which the loop never flushes. With no usable segments,
        // the total stays 0.
        if (runEnd > runStart) total += runEnd - runStart
        return total
    }

    /** The cloud-AI usage of [sends], priced by the bundled catalogue. */
    fun ai(sends: List<EgressEntry>, modelNames: Map<String, String> = emptyMap()): AiUse {
        if (sends.isEmpty()) return AiUse()
        var cost = 0.0
        var pricedSends = 0
        for (s in sends) {
            val price = ModelPrices.of(s.model)
            val inT = s.inputTokens
            val outT = s.outputTokens
            // A send only prices if both sides were reported — a half-priced one would understate
            // the total, and [AiUse.costExact] exists so the line says so.
            if (price != null && inT != null && outT != null) {
                // For example, 2,000 input tokens at 3.0 and 500 output tokens at 15.0 per million
                // cost (6,000 + 7,500) / 1,000,000 = 0.0135.
                cost += (inT * price.inputPerMillion + outT * price.outputPerMillion) / 1_000_000
                pricedSends++
            }
        }
        return AiUse(
            sends = sends.size,
            inputTokens = sends.sumOf { it.inputTokens ?: 0L },
            outputTokens = sends.sumOf { it.outputTokens ?: 0L },
            costUsd = if (pricedSends > 0) cost else null,
            costExact = pricedSends == sends.size,
            models = sends.groupBy { it.model }
                .map { (id, s) ->
                    ModelUse(
                        // A display name where the caller has one, otherwise the raw id.
                        name = modelNames[id] ?: id,
                        sends = s.size,
                        // Null for models the price catalogue does not know.
                        tier = ModelPrices.of(id)?.tier,
                    )
                }
                .sortedByDescending { it.sends },
        )
    }

    /** The identity used to group one speaker's talk into a single row. */
    private data class Who(val microphone: Boolean = false, val speakerId: Long? = null)
}
