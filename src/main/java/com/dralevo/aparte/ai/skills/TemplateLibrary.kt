package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.TextFold
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's note templates, one Markdown file each in [folder] (`<id>.md`), with the example note
 * made from each one beside it (`<id>.demo`, the template's fingerprint on its first line).
 */
class TemplateLibrary(private val folder: FileFolder) {
    /** Bumped on every reload, so a screen can watch for changes. */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    @Volatile private var files: Map<String, String> = emptyMap()
    @Volatile private var templates: List<SavedTemplate> = emptyList()

    init {
        reload()
    }

    /** A stored example and whether it was made from the template's current text. */
    data class Demo(val text: String, val current: Boolean)

    /** Catches up with the folder; an unreadable folder reads as empty. */
    fun reload() {
        files = runCatching { folder.read() }.getOrDefault(emptyMap())
        templates = files.filterKeys { it.endsWith(MD) }
            .map { (file, text) -> file.removeSuffix(MD).let { id -> SavedTemplate(id, name(text) ?: id, text) } }
            .sortedBy { TextFold.fold(it.name) }
        _revision.value = _revision.value + 1
    }

    fun all(): List<SavedTemplate> = templates

    fun find(id: String): SavedTemplate? = templates.firstOrNull { it.id == id }

    fun named(name: String): SavedTemplate? = templates.firstOrNull { TextFold.fold(it.name) == TextFold.fold(name) }

    /** What keeps [text] from being saved as a template. */
    fun check(text: String): List<String> = listOfNotNull(
        TemplateStrings.NO_NAME.takeIf { name(text) == null },
        TemplateStrings.TOO_LONG.takeIf { text.length > MAX_CHARS },
    )

    /** Saves [text] under [id], or as a new template when [id] is null; returns the problems instead when there are any. */
    fun save(id: String?, text: String): List<String> {
        val problems = check(text).ifEmpty {
            val name = name(text)!!
            listOfNotNull(TemplateStrings.taken(name).takeIf { named(name).let { it != null && it.id != id } })
        }
        if (problems.isNotEmpty()) return problems
        val target = id ?: slug(name(text)!!)
        folder.write(target + MD, text)
        reload()
        return emptyList()
    }

    fun delete(id: String) {
        folder.delete(id + MD)
        folder.delete(id + DEMO)
        reload()
    }

    fun eraseAll() {
        folder.clear()
        reload()
    }

    /** The example stored for template [id], if any, checked against [text]. */
    fun demo(id: String, text: String): Demo? {
        val stored = files[id + DEMO] ?: return null
        val print = stored.substringBefore('\n')
        return Demo(stored.substringAfter('\n'), print == fingerprint(text))
    }

    fun saveDemo(id: String, text: String, demo: String) {
        folder.write(id + DEMO, fingerprint(text) + "\n" + demo)
        reload()
    }

    /** A file name for a new template: its name, folded, with a number when taken. */
    private fun slug(name: String): String {
        val base = TextFold.fold(name).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "template" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it + MD !in files }
    }

    companion object {
        const val MAX_CHARS = 12_000
        private const val MD = ".md"
        private const val DEMO = ".demo"
        private val NAME_KEYS = listOf("tipo", "type")
        private val SUMMARY_KEYS = listOf("resumo", "summary")
        private val GROUP_KEYS = listOf("grupo", "group")

        /** The template's name: its `tipo:`/`type:` header value. */
        fun name(text: String): String? = header(text, NAME_KEYS)

        fun summary(text: String): String? = header(text, SUMMARY_KEYS)

        fun group(text: String): String? = header(text, GROUP_KEYS)

        /** The `## ` section headings, in order. */
        fun sections(text: String): List<String> =
            text.lines().filter { it.startsWith("## ") }.map { it.removePrefix("## ").trim() }.filter { it.isNotEmpty() }

        /** The same for two texts that differ only in case, accents or blank space. */
        fun fingerprint(text: String): String =
            TextFold.fold(text).lines().map { it.trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }
                .joinToString("\n").hashCode().toUInt().toString(16)

        private fun header(text: String, keys: List<String>): String? {
            val header = runCatching { HeaderFile.split("template", text).first }.getOrNull() ?: return null
            return keys.firstNotNullOfOrNull { key -> header[key]?.takeIf { it.isNotEmpty() } }
        }
    }
}
