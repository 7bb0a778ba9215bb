package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.RestoreMode
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.FolderMemory
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.SettingsStore
import java.util.concurrent.CancellationException

/**
 * Split and promotion between the general memory and the folders' memories.
 *
 * * [split] — given the folders' summaries, the model names the part of the general memory that
 *   belongs to each folder. The lines **move**: the general memory is rewritten by the model and the
 *   named lines are appended to each folder's memory. An answer that is missing or not valid is
 *   thrown away and counted; after three such attempts the split is given up.
 * * [promote] — a person that comes up in at least three folders' memories goes up to the general
 *   memory and is removed from those folders. It only runs when the general memory is loaded.
 *
 * The model call goes through [LlmCall].
 */
class MemorySplit(
    private val store: FolderMemoryRepository,
    private val memory: UserMemory,
    private val settings: SettingsStore,
    egress: EgressLog,
    private val clock: WallClock,
    guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
) {
    private val calls = LlmCall(egress, clock, guard, audit)

    private suspend fun complete(
        provider: LlmProvider,
        target: ModelTarget,
        request: LlmRequest,
        tag: EgressTag,
    ): String? {
        var result: String? = null
        // Only a Completed event sets the result, so a stream that ends without one returns null
        // and counts as a failed attempt.
        calls.stream(provider, target, request, tag, restore = RestoreMode.USER_TERMS) { event ->
            if (event is LlmEvent.Completed) result = event.content
        }
        return result
    }

    /** One turn over a whole-folders pass: the split of pending general lines, the promotion by recurrence. */
    suspend fun run(
        pass: FolderSources.Pass,
        memories: List<FolderMemory>,
        target: ModelTarget,
        provider: LlmProvider,
    ) {
        split(pass, memories, target, provider)
        // Folders are read again from the store so promotion sees the lines the split has just
        // saved.
        promote(pass, store.all())
    }

    private suspend fun split(
        pass: FolderSources.Pass,
        memories: List<FolderMemory>,
        target: ModelTarget,
        provider: LlmProvider,
    ) {
        // The latch holds "done", "gave_up" or "tried:N". Once it is done or gave_up the split
        // never runs again.
        val latch = settings.get(SPLIT).orEmpty()
        if (latch == DONE || latch == GAVE_UP) return
        val general = memory.forPrompt() ?: return
        val folders = memories
            .filter { it.summary.isNotBlank() }
            .map { memory -> pass.path(memory.groupId) to memory.summary }
            .filter { it.first.isNotEmpty() }
        if (folders.isEmpty()) return

        val tag = EgressTag(
            null, TITLE, "memory-split",
            memoryChars = general.length.toLong(), source = SOURCE,
        )
        val answer = try {
            complete(provider, target, MemorySplitPrompt.request(target.model, general, folders), tag)
                ?.let { MemorySplitPrompt.parse(it) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
        val taken = folders.map { it.first }.toSet()
        if (answer == null || !MemorySplitPrompt.valid(general, answer, taken)) {
            // Not countable as a success: remember the attempt, and give up quietly after three.
            val tried = (latch.removePrefix(TRIED).toIntOrNull() ?: 0) + 1
            settings.set(SPLIT, if (tried >= MAX_TRIES) GAVE_UP else "$TRIED$tried")
            return
        }

        // Folders the model named but that were not offered are dropped.
        val moved = answer.moved.filterKeys { it in taken }
        // A valid answer that moves nothing still ends the split for good.
        if (moved.isEmpty()) {
            settings.set(SPLIT, DONE)
            return
        }
        val change = answer.change ?: localized("− Passou para as pastas o que era de uma pasta só", "− Moved to the folders what belonged to one folder")
        // If the general memory is not rewritten, no folder receives the lines, and the split is
        // still marked done.
        if (!memory.learn(answer.memory, change)) {
            settings.set(SPLIT, DONE)
            return
        }

        val byPath = memories.associateBy { pass.path(it.groupId) }
        val byId = pass.groups.associateBy { pass.path(it.id) }
        val now = clock.epochMillis()
        for ((path, lines) in moved) {
            // A path with no group in this pass gets nothing written.
            val group = byId[path] ?: continue
            val current = byPath[path]
            val text = listOfNotNull(
                current?.text?.trim()?.takeIf(String::isNotEmpty),
                "## ${FROM_GENERAL}\n" + lines.joinToString("\n") {
                    // A bare line becomes a bullet, so "Ana" is saved as "- Ana".
                    if (it.startsWith("-")) it else "- $it"
                },
            ).joinToString("\n\n")
            // A folder with no memory yet takes its last path segment as summary, so
            // "work/clients" becomes "clients".
            store.save(group.id, text, current?.summary ?: path.substringAfterLast('/'), null, CAME, now)
        }
        settings.set(SPLIT, DONE)
        AiActions.record(
            audit,
            "folder_memory_split",
            change,
            mapOf(
                "change" to change,
                "folders" to moved.keys.joinToString(", "),
                "lines" to moved.values.sumOf { it.size }.toString(),
            ) + AiActions.diff(general, answer.memory),
            SOURCE,
        )
    }

    private suspend fun promote(pass: FolderSources.Pass, folders: List<FolderMemory>) {
        val general = memory.state.value
        if (!general.loaded) return // never write up from a system that was not read
        // The people lines each folder holds.
        val houses = folders.associateWith { people(it.text) }
        val promoted = houses.values
            .flatMap { lines -> lines.map { key(it) }.distinct() }
            .groupingBy { it }
            .eachCount()
            .filter { (name, count) -> name.isNotEmpty() && count >= PROMOTE_AT }
            .keys
        if (promoted.isEmpty()) return

        val now = clock.epochMillis()
        var text = general.text
        val added = mutableListOf<String>()
        for (name in promoted) {
            // The wording appearing most across the folders is the one that goes up.
            val line = houses.values.flatten()
                .filter { key(it) == name }
                .groupingBy { it }.eachCount()
                .maxBy { it.value }.key
            // If the general memory already mentions the name, nothing is added, but the folders
            // still drop it below.
            if (!MemoryText.mentions(text, name)) {
                text = MemoryText.addToPeople(text, line, Language.current)
                added += line
            }
        }
        if (added.isNotEmpty()) {
            val change = localized("+ Subiu das pastas: ", "+ Came up from the folders: ") +
                added.joinToString(", ") { name(it) }
            // If the general memory is not updated, return here so the folders keep their lines.
            if (!memory.learn(text, change)) return
        }
        // The name now lives in the general memory, so the folders stop carrying it. Everything else
        // in their memories is untouched — this is a removal of something proven elsewhere, not a rewrite.
        for ((memory, lines) in houses) {
            val gone = lines.filter { key(it) in promoted }
            if (gone.isEmpty()) continue
            // Lines are compared trimmed, because people() returns trimmed lines.
            val kept = memory.text.lines().filterNot { it.trim() in gone }.joinToString("\n")
            val change = localized("− Subiu para a memória geral: ", "− Moved up to the general memory: ") +
                gone.joinToString(", ") { name(it) }
            if (store.save(memory.groupId, kept, memory.summary, memory.sourceHash, change, now)) {
                AiActions.record(
                    audit,
                    "folder_memory_promoted",
                    "${pass.path(memory.groupId)}: $change",
                    mapOf("folder" to pass.path(memory.groupId), "change" to change) +
                        AiActions.diff(memory.text, kept),
                    FolderSource.of(memory.groupId),
                )
            }
        }
    }

    companion object {
        const val SPLIT = "memory.folders.split"

        /** A name in this many folders is the same person. */
        const val PROMOTE_AT = 3

        private const val DONE = "done"
        private const val GAVE_UP = "gave_up"
        private const val TRIED = "tried:"
        private const val MAX_TRIES = 3
        private const val SOURCE = "memory"
        private val TITLE get() = localized("Memória das pastas", "Folder memory")
        private val CAME get() = localized("+ Veio da memória geral", "+ Came from the general memory")
        private val FROM_GENERAL get() = localized("Da memória geral", "From the general memory")
        /** The people heading in every app language — promotion has to read a folder in any of them. */
        private val PEOPLE = AppLanguage.entries
            .map { FolderMemoryPrompt.sections(it)[2] }.toSet()

        /** The people lines of a folder memory: the `-` lines under a people heading. */
        fun people(text: String): List<String> {
            val out = mutableListOf<String>()
            var section = false
            for (raw in text.lines()) {
                val line = raw.trim()
                if (line.startsWith("#")) {
                    // Any heading switches the section on or off, so a later heading ends the
                    // people list.
                    section = line.trimStart('#').trim() in PEOPLE
                    continue
                }
                if (section && line.startsWith("-")) out += line
            }
            return out
        }

        /** "Name" from a people line: cut at the dash, the role and the parenthesis. */
        fun name(line: String): String {
            val body = line.trim().removePrefix("-")
            // "- Ana Souza (sister): Porto" gives "Ana Souza". Only a spaced " - " cuts, so
            // "Ana-Maria" stays whole.
            return body.split('(', '—', '–', ':', ',', ';').first()
                .split(" - ").first()
                .trim()
        }

        /**
         * Names are compared in folded form, so different spellings that fold alike count as one
         * person.
         */
        fun key(line: String) = TextFold.fold(name(line)).trim()
    }
}
