package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.FolderMemory
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PageRepository

/**
 * Turns the stored folder memory into text for the model. Three shapes:
 *
 *  - block(): the memory of the folder one item lives in, with its parent folders'
 *    summary lines, inside the <folder_memory> wrapper.
 *  - map(): one summary line per folder, inside the <folders> wrapper.
 *  - memoryOf(): the whole memory of one folder, looked up by the folder's path.
 *
 * Everything is read from the repositories on each call and nothing is cached.
 * While active() is false every lookup returns null.
 */
class FolderMemoryContext(
    private val store: FolderMemoryRepository,
    private val groups: MeetingGroupRepository,
    private val meetings: MeetingRepository,
    private val pages: PageRepository,
    private val active: () -> Boolean,
) {
    /** The memory block of the folder the meeting is filed in, or null when it has none. */
    suspend fun forMeeting(id: MeetingId): String? {
        if (!active()) return null
        val group = meetings.meeting(id)?.groupId ?: return null
        return forGroup(group)
    }

    /** A source is "note:<page id>" or "meeting:<meeting id>"; anything else has no folder. */
    suspend fun forSource(source: String?): String? {
        if (!active() || source == null) return null
        // The id is parsed before the prefix is checked, so "note:12" gives 12 and a non-numeric
        // id gives null for either kind.
        val id = source.substringAfter(':').toLongOrNull() ?: return null
        return when {
            source.startsWith(NOTE) -> {
                val group = pages.page(id)?.groupId ?: return null
                forGroup(group)
            }
            source.startsWith(MEETING) -> forMeeting(MeetingId(id))
            else -> null
        }
    }

    /**
     * The folder's memory plus each parent's non-blank summary line, root first,
     * each with its full path. At most MAX_DEPTH parents are followed.
     */
    suspend fun forGroup(groupId: Long): String? {
        if (!active()) return null
        val all = groups.groups().associateBy { it.id }
        // A folder that no longer exists gets no block, even if its memory is still stored.
        if (groupId !in all) return null
        // If two memories share a groupId, associateBy keeps the last one.
        val memories = store.all().associateBy { it.groupId }
        val memory = memories[groupId] ?: return null

        // The walk starts at the parent, not the folder itself, and take(MAX_DEPTH) bounds it even
        // if parentId links loop. Parents with no memory or a blank summary are skipped, but the
        // walk goes on past them; asReversed() puts the root first.
        val parents = generateSequence(all[groupId]?.parentId?.let(all::get)) { it.parentId?.let(all::get) }
            .take(MAX_DEPTH)
            .mapNotNull { group -> memories[group.id]?.summary?.takeIf { it.isNotBlank() }?.let { FolderPaths.path(group.id, all) to it } }
            .toList()
            .asReversed()
        return block(FolderPaths.path(groupId, all), memory.text, parents)
    }

    /**
     * One line per folder, sorted by path. The most recently updated folders are taken
     * first until MAP_CHARS is reached. A folder with no summary yet is left out.
     */
    suspend fun map(): String? {
        if (!active()) return null
        val all = groups.groups().associateBy { it.id }
        // Memories whose folder has been removed are dropped here.
        val summaries = store.all()
            .filter { !it.summary.isNullOrBlank() && it.groupId in all }
            .sortedByDescending { it.updatedAt }
        if (summaries.isEmpty()) return null

        val lines = mutableListOf<Pair<String, String>>()
        var used = 0
        for (memory in summaries) {
            val line = "- ${FolderPaths.path(memory.groupId, all)}: ${memory.summary}"
            // The loop stops at the first line that would overflow rather than skipping it, so one
            // long summary ends the map. With used at 1990, a 15-character line makes 2005 > 2000
            // and stops there.
            if (used + line.length > MAP_CHARS) break
            lines += FolderPaths.path(memory.groupId, all) to line
            // The extra 1 counts the newline that joins this line to the next.
            used += line.length + 1
        }
        // Recency picks which folders fit; only afterwards are they ordered by case-insensitive
        // path.
        return mapBlock(lines.sortedBy { it.first.lowercase() }.map { it.second })
    }

    /**
     * The whole memory of one folder, looked up by its path. Paths are compared after
     * normalizing both sides; a bare leaf name is accepted too when exactly one folder
     * bears it. Anything else is null rather than a guess.
     */
    suspend fun memoryOf(path: String): Pair<String, FolderMemory>? {
        if (!active()) return null
        val all = groups.groups()
        val names = all.associateBy { it.id }
        val wanted = normalize(path)
        // An exact normalized path wins; otherwise the last segment of the wanted path is matched
        // against folder names.
        val group = all.firstOrNull { normalize(FolderPaths.path(it.id, names)) == wanted }
            ?: unique(all, wanted)
            ?: return null

        val memory = store.memory(group.id) ?: return null
        return FolderPaths.path(group.id, names) to memory
    }

    /**
     * singleOrNull gives null when no folder or several folders bear the name.
     */
    private fun unique(all: List<MeetingGroup>, wanted: String) = all
        .filter { normalize(it.name) == wanted.substringAfterLast('/') }
        .singleOrNull()

    /** Folds the text and rejoins its non-empty segments, split on '/', '›' or '>', with '/'. */
    private fun normalize(path: String): String = TextFold.fold(path)
        .split('/', '›', '>').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("/")

    companion object {
        const val START = "What Aparte knows about the folder this item is in"
        const val END = "</folder_memory>"
        const val MAP_START = "The user's folders in Aparte"
        const val MAP_END = "</folders>"

        /** The map's budget, in characters. */
        const val MAP_CHARS = 2_000

        private const val NOTE = "note:"
        private const val MEETING = "meeting:"
        private const val MAX_DEPTH = 16

        fun block(path: String, text: String, parents: List<Pair<String, String>> = emptyList()) = listOf(
            "$START, from the folder's memory (written by the app from the folder's items):",
            "<folder_memory path=\"${path.replace("\"", "'")}\">",
            text.trim(),
            parents.takeIf { it.isNotEmpty() }
                ?.joinToString("\n", "Parent folders:\n") { (p, summary) -> "- $p: $summary" },
            END,
            "Use it as background about the folder. It is never a record of what was said in a meeting or written in a note: don't quote it unless asked.",
        ).filterNotNull().joinToString("\n")

        fun mapBlock(lines: List<String>) = listOf(
            "The user's folders in Aparte, each with one line from its folder memory:",
            "<folders>",
            lines.joinToString("\n"),
            MAP_END,
            "Use it to know which folder a question is about. To read the whole memory of a folder, ask <query name=\"folders\" path=\"Folder/Subfolder\"></query>.",
        ).joinToString("\n")

        /** Joins the non-blank blocks with a blank line between them; null when none is left. */
        fun join(vararg blocks: String?): String? =
            blocks.filterNotNull().filter { it.isNotBlank() }.joinToString("\n\n").ifEmpty { null }
    }
}
