package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.Pages

/**
 * The text rules of a markdown import: which files count, the page title, the origin stamp,
 * and the files a note refers to.
 */
object MarkdownImport {
    private val EXTENSIONS = setOf("md", "markdown")

    /** Images and links written as `![alt](file)` or `[text](file)`. */
    private val LINK = Regex("""!?\[[^\]\n]*]\(([^)\s]+)\)""")

    /** Embeds written as `![[file]]` or `[[file]]`. */
    private val EMBED = Regex("""!?\[\[([^\]\n]+)]]""")

    fun isMarkdown(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in EXTENSIONS

    /** The last part of [path], extension kept. */
    fun fileName(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')

    /** UTF-8 text without a byte-order mark, with LF line endings. */
    fun decode(bytes: ByteArray): String = Pages.normalize(bytes.decodeToString().removePrefix("\uFEFF"))

    /** The first top heading, else the file name without its extension. */
    fun title(name: String, raw: String): String {
        val heading = raw.lineSequence().firstOrNull { it.startsWith("# ") }?.removePrefix("# ")
        return Pages.title(heading) ?: Pages.title(name.substringBeforeLast('.')) ?: NoteStrings.UNTITLED
    }

    /** [raw] with a closing line saying which file it came from and when. */
    fun withOrigin(raw: String, name: String, day: String): String =
        raw.trimEnd() + "\n\n" + localized("_Importado de $name em ${day}_", "_Imported from $name on ${day}_") + "\n"

    /** The local files [raw] refers to, in order, without web addresses or anchors. */
    fun references(raw: String): List<String> =
        (LINK.findAll(raw) + EMBED.findAll(raw))
            .map { it.groupValues[1].substringBefore('#').substringBefore('|').trim() }
            .filter { it.isNotEmpty() && !it.contains("://") && !it.startsWith("mailto:") }
            .distinct()
            .toList()

    /** [body] with each reference in [moved] turned into an embed of the page's own copy. */
    fun rewrite(body: String, moved: Map<String, String>): String {
        fun swap(match: MatchResult): String {
            val reference = match.groupValues[1].substringBefore('#').substringBefore('|').trim()
            return moved[reference]?.let { "![[$it]]" } ?: match.value
        }
        return EMBED.replace(LINK.replace(body, ::swap), ::swap)
    }
}
