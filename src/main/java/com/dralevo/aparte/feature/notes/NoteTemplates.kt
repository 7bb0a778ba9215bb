package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.NoteTemplate
import com.dralevo.aparte.core.storage.Page

/**
 * Modelos de nota aprendidos de tus notas.
 *
 * Por cada `tipo:` se destila un esquema pequeño —`tipo` · claves de frontmatter · outline de
 * cuerpo— a partir de la nota más reciente de ese tipo.
 */
object NoteTemplates {

    /** Techo de plantillas que se aprenden (sean las que sean tus notas). */
    private const val MAX = 6

    /** Techo de líneas del outline, para no inflar el contexto. */
    private const val MAX_LINES = 30

    /**
     * `tipo:` demasiado genéricos como para que aprender su plantilla valga la pena.
     */
    private val generic = setOf("nota", "note")

    /**
     * Aprende una plantilla por cada `tipo:` que tengas. De las más usadas hacia abajo (y, a
     * igual cantidad, de la más reciente).
     * Cada una sale de tu nota **más reciente** de ese tipo.
     */
    fun learn(notes: List<Pair<Page, String>>): List<NoteTemplate> =
        notes
            .mapNotNull { (page, text) ->
                NoteKinds.type(text)?.trim()
                    ?.takeIf { it.isNotEmpty() && it.lowercase() !in generic }
                    ?.let { Typed(it, page.updatedAt, text) }
            }
            .groupBy { it.type.lowercase() }
            .values
            .sortedWith(compareByDescending<List<Typed>> { it.size }.thenByDescending { it.maxOf { n -> n.updatedAt } })
            .take(MAX)
            .map { group ->
                val latest = group.maxBy { it.updatedAt }
                // Grouping ignores case, but the type keeps the latest note's spelling.
                NoteTemplate(type = latest.type, outline = outline(latest.text))
            }

    /**
     * El esquema de una nota: su frontmatter (con valor solo en `tipo`/`type`) y el outline de
     * su cuerpo —encabezados H2/H3, cabeceras de tabla y callouts—, saltando lo demás.
     */
    fun outline(text: String): String {
        val doc = NoteDocument.parse(text)
        // Blocks index into this list by block.first, and splitting after folding CRLF gives one
        // entry per line whatever the line endings.
        val lines = text.replace("\r\n", "\n").split('\n')

        // Only tipo/type keep a value, so the template carries keys, not content.
        val frontmatter = doc.properties
            .map { (k, v) -> if (k.equals("tipo", true) || k.equals("type", true)) "$k: $v" else "$k:" }

        // distinct() below collapses repeated headings and callouts.
        val body = doc.blocks.mapNotNull { block ->
            when (block.kind) {
                BlockKind.H2, BlockKind.H3 -> lines[block.first].trim()
                BlockKind.ROW ->
                    if (block.header) lines[block.first].trim() + "\n" + lines.getOrElse(block.first + 1) { "" }.trim() else null
                BlockKind.CALLOUT -> "> [!${block.callout}]" + (block.title?.let { " $it" } ?: "")
                else -> null
            }
        }.distinct()

        val head = if (frontmatter.isEmpty()) emptyList() else listOf("---") + frontmatter + "---"
        // Joined text is split again because a table header contributes two lines, so MAX_LINES
        // counts real lines: two fences, three keys, "# …" and a table header already use seven.
        return (head + "# …" + body).joinToString("\n").lines().take(MAX_LINES).joinToString("\n")
    }

    /** Una nota con tipo, en bruto, para agruparlas. */
    private data class Typed(val type: String, val updatedAt: Long, val text: String)
}
