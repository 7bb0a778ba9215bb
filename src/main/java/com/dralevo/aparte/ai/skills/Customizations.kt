package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.ai.privacy.PrivateKind
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The live cache of every skill and meeting type, built-in and user-written. A user file that stops parsing is
 * not loaded; its last good reading stays live while the file is there, so a bad save does not undo a working one.
 */
class Customizations(
    private val skillFolder: FileFolder,
    private val typeFolder: FileFolder,
    private val builtInSkillFiles: Map<String, String> = EmbeddedSkills.files,
    private val builtInTypeFiles: Map<String, String> = EmbeddedTypes.files,
) {
    private val builtInSkills = FileSkillSource(builtInSkillFiles)
    /**
     * Built-in types resolve their skill ids against the built-in skills only.
     */
    private val builtInTypes = FileMeetingTypeSource(builtInTypeFiles, builtInSkills)

    /** Bumped on every rebuild, so a screen can watch for changes. The value itself carries no meaning. */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Readers copy this into a local first, so one call never mixes two snapshots. Until init runs
     * reload, the default holds only the built-ins. Its defaults read builtInSkills and
     * builtInTypes, so those must stay declared above it.
     */
    @Volatile private var snapshot = Snapshot()

    /** The last good parse of each file, so a broken save can fall back to it instead of dropping the entry. */
    private val goodSkills = mutableMapOf<String, Skill>()
    private val goodTypes = mutableMapOf<String, MeetingType>()

    /**
     * This must stay below goodSkills and goodTypes. reload reads them, and they would still be
     * null if init ran first.
     */
    init {
        reload()
    }

    /** Catches up with the folders. Each read fails alone, so one unreadable folder does not take the other
     *  down with it. */
    fun reload() {
        // A failed read counts as an empty folder. The user's entries then drop out, and the
        // retainAll below also drops their last good readings.
        val userFiles = runCatching { skillFolder.read() }.getOrDefault(emptyMap())
        val userTypeFiles = runCatching { typeFolder.read() }.getOrDefault(emptyMap())

        // A custom skill may answer a schema the user writes in the same folder, so both the built-in and the
        // user's schemas feed parsing.
        val schemas = builtInSkillFiles + userFiles.filterKeys { it.endsWith(".json") }

        // A file that fails to parse drops out of the live set and keeps its last good reading, so a broken
        // save does not eat the working one.
        val skillProblems = linkedMapOf<String, List<String>>()
        val seenIds = mutableSetOf<String>()
        val userSkills: Map<String, Skill> = buildMap {
            // Sorted, so with a repeated id the first file by name wins and every later one gets a
            // problem.
            for (file in userFiles.keys.filter { it.endsWith(".md") }.sorted()) {
                val skill = parse(file, skillProblems) { SkillParser.parse(file, userFiles.getValue(file), schemas) }
                if (skill == null) goodSkills[file]?.takeIf { seenIds.add(it.id) }?.let { put(it.id, it) }
                else if (!seenIds.add(skill.id)) skillProblems[file] = listOf(Problems.repeated(skill.id))
                else {
                    goodSkills[file] = skill
                    put(skill.id, skill)
                }
            }
        }
        // Forgets readings of deleted files, so removing a broken file cannot bring its old
        // version back.
        goodSkills.keys.retainAll(userFiles.keys)

        // A customization overrides the skill of the same id and stays where the built-in put it; a brand-new
        // one lands just before the first skill that asks a question.
        val catalogue = AppLanguage.entries.associateWith { mergeSkills(builtInSkills.skills(it), userSkills) }

        // Ids from every language count, so a type may name a skill that exists in only one of
        // them.
        val knownIds = catalogue.values.flatMap { skills -> skills.map { it.id } }.toSet()
        val typeProblems = linkedMapOf<String, List<String>>()
        val seenTypeIds = mutableSetOf<String>()
        val userTypes = buildMap {
            for (file in userTypeFiles.keys.filter { it.endsWith(".md") }.sorted()) {
                val type = parse(file, typeProblems) {
                    MeetingTypeParser.parse(file, userTypeFiles.getValue(file)).also { parsed ->
                        // A type that names a skill which does not exist fails, instead of working with one
                        // clause quietly missing.
                        val unknown = parsed.skills.orEmpty().filterNot { it in knownIds }
                        if (unknown.isNotEmpty()) throw SkillFormatException(file, unknown.map { Problems.unknownSkill(it) })
                    }
                }
                if (type == null) goodTypes[file]?.takeIf { seenTypeIds.add(it.id) }?.let { put(it.id, it) }
                else if (!seenTypeIds.add(type.id)) typeProblems[file] = listOf(Problems.repeated(type.id))
                else {
                    goodTypes[file] = type
                    put(type.id, type)
                }
            }
        }
        goodTypes.keys.retainAll(userTypeFiles.keys)

        val typeCatalogue = AppLanguage.entries.associateWith { mergeTypes(builtInTypes.types(it), userTypes) }

        // One assignment, so a reader never sees a catalogue from one folder beside overrides from the other.
        snapshot = Snapshot(
            skills = catalogue,
            types = typeCatalogue,
            userSkillsById = userSkills,
            userTypesById = userTypes,
            skillFiles = userFiles,
            typeFiles = userTypeFiles,
            skillProblems = skillProblems,
            typeProblems = typeProblems,
        )
        // Bumped after the new snapshot is in place, so a watcher that reacts reads the new
        // catalogue.
        _revision.value = _revision.value + 1
    }

    // MARK: Reading

    val skills: SkillSource = object : SkillSource {
        // Language.current is read on each call, not fixed at creation.
        override fun skills() = skills(Language.current)

        // getValue cannot miss, because every catalogue is keyed over all AppLanguage entries.
        override fun skills(language: AppLanguage) = snapshot.skills.getValue(language)

        override fun all() = all(Language.current)

        /** The live skills in this language, plus the built-in ones that are not listed. */
        override fun all(language: AppLanguage) =
            skills(language) + builtInSkills.all(language).filterNot { it.listed }
    }

    val types: MeetingTypeSource = object : MeetingTypeSource {
        override fun types(language: AppLanguage) = snapshot.types.getValue(language)
    }

    fun entries(kind: CustomKind, language: AppLanguage = Language.current): List<CustomEntry> {
        // One read of the snapshot, so files, problems and lists all come from the same reload.
        val s = snapshot
        return when (kind) {
            CustomKind.SKILL -> {
                val live = s.skills.getValue(language).map { skill ->
                    CustomEntry(kind, skill.id, skill.name, skill.description, builtInSkills.skill(skill.id, language) != null,
                        s.skillFiles.containsKey(file(skill.id)),
                        builtInSkills.skill(skill.id, language)?.let { builtIn -> s.userSkillsById[skill.id]?.let { builtIn.version > it.version } } == true,
                        problemsOf(s.skillFiles, s.skillProblems, skill.id))
                }
                // Problem files whose id is not live get an entry of their own. A broken file that
                // kept its last good reading is live and shows its problems through problemsOf.
                live + broken(kind, s.skillProblems, s.skills.getValue(language).map { it.id }.toSet())
            }
            CustomKind.TYPE -> {
                val live = s.types.getValue(language).map { type ->
                    CustomEntry(kind, type.id, type.name, type.description, builtInTypes.types(language).any { it.id == type.id },
                        s.typeFiles.containsKey(file(type.id)),
                        builtInTypes.types(language).firstOrNull { it.id == type.id }?.let { builtIn -> s.userTypesById[type.id]?.let { builtIn.version > it.version } } == true,
                        problemsOf(s.typeFiles, s.typeProblems, type.id))
                }
                live + broken(kind, s.typeProblems, s.types.getValue(language).map { it.id }.toSet())
            }
        }
    }

    /** The source to edit: the customization when there is one, otherwise the built-in, so the user can copy it. */
    fun text(kind: CustomKind, id: String, language: AppLanguage = Language.current): String? {
        val s = snapshot
        val files = if (kind == CustomKind.SKILL) s.skillFiles else s.typeFiles
        val builtIns = if (kind == CustomKind.SKILL) builtInSkillFiles else builtInTypeFiles
        // The user's file first, then the language overlay, then the plain built-in.
        return files[file(id)] ?: builtIns[localized(id, language)] ?: builtIns[file(id)]
    }

    /** The built-in text, in the given language when one ships. */
    fun defaultText(kind: CustomKind, id: String, language: AppLanguage = Language.current): String? {
        val builtIns = if (kind == CustomKind.SKILL) builtInSkillFiles else builtInTypeFiles
        return builtIns[localized(id, language)] ?: builtIns[file(id)]
    }

    /** A starting point the user edits rather than writes from nothing. */
    fun template(kind: CustomKind, language: AppLanguage = Language.current): String = when (kind) {
        CustomKind.SKILL -> Templates.skill(language)
        CustomKind.TYPE -> Templates.type(language)
    }

    // MARK: Writing

    /**
     * The same checks as [save], without writing. Returns every problem found.
     */
    fun check(kind: CustomKind, originalId: String?, text: String): List<String> =
        validate(kind, originalId, text).first + PrivateText.problems(text)

    /** The id this text would be saved under, or null when it does not parse. */
    fun idOf(kind: CustomKind, text: String): String? = validate(kind, null, text).second

    /**
     * Validates before it writes: an unparsable file is not saved. The problems come back instead.
     *
     * @return the problems, or empty on success.
     */
    fun save(kind: CustomKind, originalId: String?, text: String): List<String> {
        val (problems, id) = validate(kind, originalId, text)
        // Private data is refused as well as format problems.
        val all = problems + PrivateText.problems(text)
        // A null id means the text did not parse. Its problems are already in the list.
        if (all.isNotEmpty() || id == null) return all

        val folder = folder(kind)
        // Normalizes line endings and keeps exactly one trailing newline, so "a\r\nb\n\n" is
        // written as "a\nb\n".
        folder.write(file(id), text.replace("\r\n", "\n").trimEnd() + "\n")
        // A renamed item must not leave the old file behind.
        if (originalId != null && originalId != id) folder.delete(file(originalId))
        reload()
        return emptyList()
    }

    /** The problems with this text, and the id it would be saved under. */
    private fun validate(kind: CustomKind, originalId: String?, text: String): Pair<List<String>, String?> {
        val s = snapshot
        return try {
            when (kind) {
                CustomKind.SKILL -> {
                    val schemas = builtInSkillFiles + s.skillFiles.filterKeys { it.endsWith(".json") }
                    val parsed = SkillParser.parse("new.md", text, schemas)
                    // Skips its own id and the id being renamed from, so re-saving or renaming
                    // does not clash with itself. Skills without a command never clash. Every
                    // language is searched.
                    val clash = s.skills.values.flatten().firstOrNull { it.id != parsed.id && it.id != originalId && it.command != null && it.command == parsed.command }
                    // The `!!` cannot fail: a clash is only found when parsed.command equals a
                    // non-null command.
                    Pair(listOfNotNull(clash?.let { Problems.commandTaken(parsed.command!!) }), parsed.id)
                }
                CustomKind.TYPE -> {
                    val parsed = MeetingTypeParser.parse("new.md", text)
                    val known = s.skills.values.flatten().map { it.id }.toSet()
                    Pair(parsed.skills.orEmpty().filterNot { it in known }.map { Problems.unknownSkill(it) }, parsed.id)
                }
            }
        } catch (broken: SkillFormatException) {
            // Only format errors become problems. Any other exception reaches the caller.
            Pair(broken.problems, null)
        }
    }

    /** Deletes the customization. The built-in beneath it takes over again. */
    fun restore(kind: CustomKind, id: String) {
        folder(kind).delete(file(id))
        reload()
    }

    // MARK: Private data

    /**
     * What the user's folders hold, counted by kind, per `.md` file. Only the counts, never the values.
     */
    fun privateData(): Map<String, Map<PrivateKind, Int>> =
        (listOf(skillFolder, typeFolder)
            .flatMap { folder -> runCatching { folder.read() }.getOrDefault(emptyMap()).entries }
            .filter { it.key.endsWith(".md") }
            .groupBy({ it.key }, { PrivateData.scan(it.value) })
            .mapValues { (_, found) -> found.flatten().groupingBy { it.kind }.eachCount() })
            .filterValues { it.isNotEmpty() }

    /**
     * Rewrites every `.md` file that holds private data, with the values masked.
     *
     * @return how many files changed.
     */
    fun scrub(): Int {
        var changed = 0
        for (folder in listOf(skillFolder, typeFolder)) {
            for ((file, content) in runCatching { folder.read() }.getOrDefault(emptyMap())) {
                if (!file.endsWith(".md")) continue
                val scrubbed = PrivateData.mask(content)
                if (scrubbed != content) {
                    folder.write(file, scrubbed)
                    changed++
                }
            }
        }
        // Reloads only on a real change, so the revision does not move for nothing.
        if (changed > 0) reload()
        return changed
    }

    /**
     * Clears both folders and the last good readings, so only the built-ins remain.
     */
    fun eraseAll() {
        // Each clear fails alone. A folder that cannot be cleared is simply read again by reload.
        runCatching { skillFolder.clear() }
        runCatching { typeFolder.clear() }
        // This must come before reload, so a file that survived the clear cannot fall back to a
        // reading from before the erase.
        goodSkills.clear()
        goodTypes.clear()
        reload()
    }

    private fun folder(kind: CustomKind) = if (kind == CustomKind.SKILL) skillFolder else typeFolder

    /**
     * On a format error the problems are recorded under the file and null comes back. Other
     * exceptions propagate.
     */
    private fun <T> parse(file: String, problems: MutableMap<String, List<String>>, block: () -> T): T? =
        try { block() } catch (broken: SkillFormatException) { problems[file] = broken.problems; null }

    /** The problems of the user's file for this id; none when the user has no such file. */
    private fun problemsOf(files: Map<String, String>, problems: Map<String, List<String>>, id: String): List<String> =
        problems[file(id)].orEmpty().takeIf { files.containsKey(file(id)) }.orEmpty()

    private fun broken(kind: CustomKind, problems: Map<String, List<String>>, listed: Set<String>) =
        problems
            .filterKeys { it.removeSuffix(".md") !in listed }
            .map { (file, problems) ->
                val id = file.removeSuffix(".md")
                // A broken file has no parsed name or description, so the file name stands in as
                // both id and name.
                CustomEntry(kind, id, id, "", builtIn = false, edited = true, problems = problems)
            }

    /** Replaces built-ins by id with the user's skills, and inserts the brand-new ones, sorted by name, just
     *  before the first skill that asks a question. */
    private fun mergeSkills(base: List<Skill>, user: Map<String, Skill>): List<Skill> {
        val merged = base.map { user[it.id] ?: it }
        val added = user.values.filter { a -> base.none { it.id == a.id } }.sortedBy { it.name.lowercase() }
        // With base [a, b(asks), c] and new skills "Zed" and "amy", the result is [a, amy, Zed, b,
        // c]. With no asking skill, new ones go at the end.
        val fallback = merged.indexOfFirst { it.asksQuestion }
        val at = if (fallback >= 0) fallback else merged.size
        return merged.take(at) + added + merged.drop(at)
    }

    /** Built-ins keep the fixed order; a brand-new type, sorted by name, lands just before `custom`. */
    private fun mergeTypes(base: List<MeetingType>, user: Map<String, MeetingType>): List<MeetingType> {
        val merged = base.map { user[it.id] ?: it }
        val added = user.values.filter { candidate -> base.none { it.id == candidate.id } }.sortedBy { it.name.lowercase() }
        // Without a `custom` type, new types go at the end.
        val fallback = merged.indexOfFirst { it.id == "custom" }
        val at = if (fallback >= 0) fallback else merged.size
        return merged.take(at) + added + merged.drop(at)
    }

    // MARK: Naming

    private fun file(id: String) = "$id$MD"

    /** The built-in file name for this language: the `.en.md` overlay for English, the plain file otherwise. */
    private fun localized(id: String, language: AppLanguage): String =
        if (language == AppLanguage.EN) "$id.en$MD" else file(id)

    private companion object {
        const val MD = ".md"
    }

    /** Immutable, and swapped in whole. */
    private inner class Snapshot(
        val skills: Map<AppLanguage, List<Skill>> = AppLanguage.entries.associateWith { builtInSkills.skills(it) },
        val types: Map<AppLanguage, List<MeetingType>> = AppLanguage.entries.associateWith { builtInTypes.types(it) },
        val userSkillsById: Map<String, Skill> = emptyMap(),
        val userTypesById: Map<String, MeetingType> = emptyMap(),
        val skillFiles: Map<String, String> = emptyMap(),
        val typeFiles: Map<String, String> = emptyMap(),
        val skillProblems: Map<String, List<String>> = emptyMap(),
        val typeProblems: Map<String, List<String>> = emptyMap(),
    )
}
