package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteIndexStore
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.SegmentHit
import java.util.concurrent.CancellationException

/**
 * Retrieves, for a question, the *moments* worth reading — across every meeting
 * recording and every note. Deterministic lexical match: significant words of the
 * question expand into a set of keys (via [Keywords]), which are matched against
 * transcript segments and against page sections through the note index.
 *
 * Each returned moment carries a small window of the conversation around the
 * match, so the answer carries its own context.
 */
class EverythingSearch(
    private val meetings: MeetingRepository,
    private val pages: PageRepository,
    private val format: TimeFormat,
    private val index: NoteIndexStore? = null,
    private val indexer: NoteIndexer? = null,
) {
    /**
     * @param extra additional words to match beyond the question's own.
     */
    suspend fun find(
        question: String,
        limit: Int = LIMIT,
        budget: Int = BUDGET_CHARS,
        extra: List<String> = emptyList(),
    ): List<Found> {
        // Question keys come before extra ones, so the cap of MAX_KEYS drops extra words first;
        // distinct() keeps a word given twice from scoring twice.
        val keys = (Keywords.of(question) + extra.flatMap(Keywords::of))
            .distinct().take(MAX_KEYS)
        // With no usable keys nothing is searched.
        if (keys.isEmpty()) return emptyList()
        val hits = buildList {
            addAll(moments(keys))                       // what was said
            // Without an index, every page is parsed and scanned instead.
            addAll(index?.let { sections(it, keys) } ?: lines(keys))   // what is written
        }
        // With no hits there is no best score, so the result is empty. Near-ties are scores of at
        // least best - 1, with a floor of 1: a best of 3 keeps scores 2 and 3.
        val best = hits.maxOfOrNull { it.score } ?: return emptyList()
        // Keep near-ties to the strongest and cap how many are returned.
        val kept = hits.filter { it.score >= maxOf(1, best - 1) }
            .sortedByDescending { it.score }
            .take(limit)

        // Take whole moments until the character budget is spent, keeping the order
        // in which the retrieval ranked them; the first one is always kept.
        var spent = 0
        // A moment over budget is skipped, but later smaller ones can still fit. With contexts of
        // 9000, 6000 and 4000 against 14000, the first and third are kept.
        return kept.filterIndexed { i, found ->
            if (i == 0 || spent + found.context.length <= budget) {
                spent += found.context.length
                true
            } else {
                false
            }
        }
    }

    /**
     * Refreshes the index first so recent edits are searchable. A refresh failure
     * must not cost the answer — fall through to whatever the index already holds.
     */
    private suspend fun sections(store: NoteIndexStore, keys: List<String>): List<Found> {
        // CancellationException is rethrown so the catch-all below cannot swallow coroutine
        // cancellation.
        try {
            indexer?.refresh()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Stale is better than silent.
        }

        // The index proposes and [Keywords] disposes: only a section containing one
        // of the expanded keys is scored, which keeps the score meaning "how many of
        // the question's words this matched".
        val match = keys.joinToString(" OR ") { "\"$it\"*" }
        // Each key is quoted with a trailing *, joined by OR. Keys budget and plan give "budget"*
        // OR "plan"*.
        return store.search(match, PER_KEY).mapNotNull { hit ->
            val stems = Keywords.stems("${hit.label} ${hit.text}")
            val score = keys.count { it in stems }
            // A hit that contains none of the keys as a stem scores 0 and is dropped.
            if (score == 0) return@mapNotNull null
            Found(hit.label, hit.text, FoundSource.Line(hit.pageId, hit.line), score)
        }
    }

    private suspend fun moments(keys: List<String>): List<Found> {
        // A transcript line, prefixed with its speaker when one is known.
        fun said(speakers: Map<Long, Speaker>, segment: Segment): String {
            // An unknown or missing speaker leaves the line without a prefix. A speaker with no
            // name falls back to its ordinal label.
            val who = segment.speakerId?.let { speakers[it] }?.let { it.name ?: NoteStrings.person(it.ordinal) }
            return listOfNotNull(who, segment.text).joinToString(": ")
        }

        // Search once per key, collecting each distinct segment with the keys that
        // found it, then build each moment once.
        val matched = LinkedHashMap<Long, Pair<SegmentHit, MutableSet<String>>>()
        for (key in keys) {
            for (hit in meetings.searchSegments(key, PER_KEY)) {
                // A segment found by several keys is stored once and gathers every key that found
                // it. LinkedHashMap keeps the order of first discovery.
                matched.getOrPut(hit.segmentId) { hit to mutableSetOf() }.second += key
            }
        }

        // Grouping by meeting loads each transcript and its speakers once. Hits of a meeting that
        // no longer exists are dropped.
        return matched.values.groupBy { it.first.meetingId }.mapNotNull block@{ (meetingId, hits) ->
            val meeting = meetings.meeting(meetingId) ?: return@block null
            val transcript = meetings.segments(meetingId).orEmpty().sortedBy { it.seq }
            val position = transcript.withIndex().associate { it.value.id to it.index }
            val speakers = meetings.speakers(meetingId.value).associateBy { it.id }
            val place = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)

            hits.mapNotNull inner@{ (hit, hitKeys) ->
                val i = position[hit.segmentId] ?: return@inner null
                val segment = transcript[i]
                val line = said(speakers, segment)
                // A moment counts the keys that found it or the keys its own line
                // contains, whichever is more.
                val stems = Keywords.stems(line)
                val score = maxOf(hitKeys.size, keys.count { it in stems })
                // With NEIGHBORS = 1, a hit at index 5 shows segments 4 to 6. At either end of the
                // transcript the window is clipped rather than padded.
                val before = transcript.subList(maxOf(0, i - NEIGHBORS), i)
                val after = transcript.subList(i + 1, minOf(transcript.size, i + 1 + NEIGHBORS))
                val window = (before + segment + after).joinToString("\n") { said(speakers, it) }
                Found(
                    "$place · ${format.dayMonth(meeting.startedAtEpochMs)} · ${NoteStrings.elapsed(segment.startMs)}",
                    line,
                    FoundSource.Moment(meetingId, segment.id),
                    score,
                    window,
                )
            }
        }.flatten()
    }

    private suspend fun lines(keys: List<String>): List<Found> = pages.pages().flatMap { page ->
        NoteDocument.parse(pages.text(page.id).orEmpty()).blocks
            .filter { it.kind != BlockKind.RULE && it.kind != BlockKind.CODE &&
                it.kind != BlockKind.EMBED && it.kind != BlockKind.MEETING }
            .mapNotNull { block ->
                val text = when (block.kind) {
                    BlockKind.ROW -> block.cells.joinToString(" · ") { it.text }
                    BlockKind.CALLOUT -> listOfNotNull(block.title, block.plain).joinToString(": ")
                    else -> block.plain
                }.trim()
                if (text.isEmpty()) return@mapNotNull null
                val stems = Keywords.stems(text)
                val score = keys.count { it in stems }
                if (score == 0) return@mapNotNull null
                Found(page.title, text, FoundSource.Line(page.id, block.first), score)
            }
    }

    private companion object {
        const val LIMIT = 8           // moments considered at most
        const val PER_KEY = 20        // hits fetched per keyword, before scoring
        const val NEIGHBORS = 1       // lines of conversation kept on each side
        const val BUDGET_CHARS = 14_000
        const val MAX_KEYS = 16
    }
}
