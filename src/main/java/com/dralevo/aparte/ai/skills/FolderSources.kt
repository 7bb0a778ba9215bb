package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.audit.AuditCodec
import com.dralevo.aparte.core.audit.PromptSource
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.FolderMemory
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.flow.first

/**
 * Gathers the on-device sources a folder memory is written from: the folder's own **meetings**
 * (title, date, type and any Summary Skill result) and **notes** (pages), together with the
 * **subfolders**' current memories.
 *
 * - **Bounded.** At most [MAX_ITEMS] meetings and notes are listed (newest first) and each text is
 *   clipped to a char cap.
 * - **Change-detected.** [Pass.snapshot] derives a hash of the prompt version, the folder path and the
 *   snapshot text, so an unchanged folder yields the same hash.
 *
 * Everything is read in one [pass]: a [Pass] reads the library once and memoizes summaries for its
 * lifetime.
 */
class FolderSources(
    private val meetings: MeetingRepository,
    private val pages: PageRepository,
    private val assistant: AssistantRepository,
    private val format: TimeFormat,
    private val types: MeetingTypeSource = BuiltInTypes.source,
) {
    /** Reads the library once and snapshots folders from it. */
    suspend fun pass(groups: List<MeetingGroup>): Pass = Pass(
        groups,
        meetings.observeMeetings().first(),
        pages.pages(),
    )

    /** Snapshots folders from one read of the library. */
    inner class Pass(
        val groups: List<MeetingGroup>,
        private val allMeetings: List<Meeting>,
        private val allPages: List<Page>,
    ) {
        // associateBy keeps the last group when ids repeat.
        private val byId = groups.associateBy { it.id }

        /** Summary Skill result memoized per meeting for this pass; a missing summary is looked up again. */
        private val summaries = mutableMapOf<Long, String?>()

        /** The path of a group, resolved from the groups of this pass. */
        fun path(id: Long): String = FolderPaths.path(id, byId)

        // Memories are looked up by child id. A child without an entry, or with an empty summary,
        // gets the placeholder.
        suspend fun snapshot(group: MeetingGroup, memories: Map<Long, FolderMemory>): FolderSnapshot {
            // Deterministic ordering so the snapshot (and its hash) does not depend on insertion order.
            val held = allMeetings
                .filter { it.groupId == group.id && it.status in HELD }
                .sortedByDescending { it.startedAtEpochMs }
            // Only the folder's unlocked pages count as notes.
            val notes = allPages
                .filter { it.groupId == group.id && !it.locked }
                .sortedByDescending { it.updatedAt }
            // Subfolders are neither capped by MAX_ITEMS nor clipped. Sorting by name keeps their
            // order, and so the hash, stable.
            val children = groups.filter { it.parentId == group.id }
                .sortedBy { it.name }

            val lines = buildList {
                if (held.isNotEmpty()) {
                    // The header keeps the full total, so a clipped list reads as, for 30 held
                    // meetings, "Meetings (12 of 30, most recent first):".
                    add("Meetings (${held.size.coerceAtMost(MAX_ITEMS)} of ${held.size}, most recent first):")
                    held.take(MAX_ITEMS).forEach { add(meetingLine(it)) }
                }
                if (notes.isNotEmpty()) {
                    add("Notes (${notes.size.coerceAtMost(MAX_ITEMS)} of ${notes.size}, most recently edited first):")
                    notes.take(MAX_ITEMS).forEach { add(noteLine(it)) }
                }
                if (children.isNotEmpty()) {
                    add("Subfolders:")
                    children.forEach { c ->
                        val childPath = path(c.id)
                        // A child without a summary yet is listed with a placeholder.
                        val summary = memories[c.id]?.summary?.takeIf { it.isNotEmpty() } ?: "(no memory yet)"
                        // A child summary is neither clipped nor flattened, so a multi-line memory
                        // spans several lines here.
                        add("- $childPath: $summary")
                    }
                }
            }
            // An empty folder still gets a deterministic snapshot.
            val text = lines.joinToString("\n").ifEmpty { "Nothing: the folder is empty." }
            // The prompt version rides in the hash so a prompt change changes every hash.
            // The path is hashed, not the id, so a rename changes the hash too.
            val folderPath = path(group.id)
            // Newline separators keep the three parts apart, so a change in the prompt version,
            // the path or any snapshot line gives a different hash.
            val hash = sha(PromptSource.version(FolderMemoryPrompt.SYSTEM) + "\n" + folderPath + "\n" + text)
            return FolderSnapshot(
                groupId = group.id,
                path = folderPath,
                items = held.size + notes.size + children.size,
                text = text,
                hash = hash,
            )
        }

        /** `title · saturday, 20 Jun, 09:05 · 1:1` plus an indented summary when one exists. */
        private suspend fun meetingLine(meeting: Meeting): String {
            // The weekday is computed in the format's time zone.
            val date = MeetingTime.local(meeting.startedAtEpochMs, format.timeZone)
            val day = "${date.dayOfWeek.name.lowercase()}, ${format.dayMonth(meeting.startedAtEpochMs)}, " +
                format.clock(meeting.startedAtEpochMs)
            // A meeting without a typeId lists only title and date.
            val head = listOfNotNull(
                MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format),
                day,
                meeting.typeId?.let(types::type)?.name,
            ).joinToString(" · ")
            // Summaries are memoized per meeting for the pass.
            val summary = summaries.getOrPut(meeting.id.value) { summary(meeting) }
            // With no summary, the meeting takes a single line.
            return listOfNotNull(
                "- $head",
                summary?.let { "  Summary: ${clip(it, SUMMARY_CHARS)}" },
            ).joinToString("\n")
        }

        /** First [NOTE_CHARS] of the page's text alongside its title and last-edit date. */
        private suspend fun noteLine(page: Page): String {
            val head = "- ${page.title} · edited ${format.dayMonth(page.updatedAt)}"
            // A failed read leaves the note without a body rather than failing the snapshot.
            val body = runCatching { pages.text(page.id).orEmpty() }.getOrDefault("")
            // A note with an empty or all-whitespace body gets only its head line.
            return head + clip(body, NOTE_CHARS).let { if (it.isEmpty()) "" else "\n  $it" }
        }
    }

    /** The latest finished Summary Skill result for the meeting, or `null` when none exists or it is blank. */
    private suspend fun summary(meeting: Meeting): String? {
        // Reads only the first emission of the message flow. Of the finished summary messages, the
        // last in list order wins.
        val result = assistant.observeMessages(meeting.id).first()
            .lastOrNull { it.skillId == "summary" && it.status == AssistantStatus.DONE }
        return result?.text?.takeIf { it.isNotBlank() }
    }

    /** Collapses whitespace and caps length (with an ellipsis) so an item never dominates the snapshot. */
    private fun clip(text: String, max: Int): String {
        // Newlines inside a summary or note are flattened, so each item's text stays on its one
        // indented line.
        val flat = text.replace(Regex("\\s+"), " ").trim()
        // The ellipsis adds one char past max. With max 5, "a  b\n c d" flattens to "a b c d" and
        // clips to "a b c…". trimEnd keeps a space from preceding the ellipsis.
        return if (flat.length <= max) flat else flat.take(max).trimEnd() + "…"
    }

    companion object {
        /** Newest-first cap on meetings and notes listed in one snapshot. */
        const val MAX_ITEMS = 12

        /** Per-item char cap: bounds a single long summary or note. */
        const val SUMMARY_CHARS = 500
        /**
         * Per-note char cap, set lower than the summary cap.
         */
        const val NOTE_CHARS = 400

        /** Statuses of the meetings that are folded into a folder memory. */
        private val HELD = setOf(MeetingStatus.DONE, MeetingStatus.INTERRUPTED)

        /** Lowercase hex SHA-256 of the UTF-8 text. */
        fun sha(text: String): String = AuditCodec.sha256(text.encodeToByteArray())
            .joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
}
