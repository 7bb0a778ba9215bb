package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage

/**
 * Os cinco blocos fixos do mapa da conta, na ordem canônica, em português e em inglês.
 */
object MemorySections {

    fun names(language: AppLanguage): List<String> =
        when (language) {
            // Any language other than EN falls back to the Portuguese names.
            AppLanguage.EN -> EN.order
            else -> PT.order
        }

    /**
     * Troca cabeçalhos antigos pelos nomes canônicos do conjunto de nomes em que foram
     * encontrados, mesclando seções repetidas e pondo as seções fixas primeiro, na ordem
     * canônica. Retorna `null` se não houver nenhum cabeçalho antigo a migrar.
     */
    fun migrate(text: String): String? {
        val headings = text.lines()
            .filter { it.startsWith(HEADING) }
            .map { it.removePrefix(HEADING).trim() }
        // PT is checked first, so when old headings of both languages appear, the PT names are
        // used and the old EN headings are kept as extra sections.
        val source = listOf(PT, EN).firstOrNull { set ->
            headings.any { it in set.renamed }
        } ?: return null

        class Sec(val name: String, val lines: MutableList<String> = mutableListOf())
        val intro = mutableListOf<String>()
        val sections = mutableListOf<Sec>()
        for (raw in text.trim().lines()) {
            if (raw.startsWith(HEADING)) {
                val h = raw.removePrefix(HEADING).trim()
                val name = source.renamed[h] ?: h
                val existing = sections.find { it.name == name }
                if (existing != null) {
                    // Seção repetida: as linhas seguintes passam a ser anexadas a ela.
                    while (existing.lines.lastOrNull()?.isBlank() == true) {
                        existing.lines.removeAt(existing.lines.lastIndex)
                    }
                    // Moving the merged section to the end makes the lines that follow attach to
                    // it. For example, "## Trabalho atual / A / ## Projetos e assuntos / B"
                    // becomes one "Projetos e assuntos" section holding A then B.
                    sections.remove(existing)
                    sections.add(existing)
                } else {
                    sections.add(Sec(name))
                }
            } else {
                (sections.lastOrNull()?.lines ?: intro).add(raw)
            }
        }

        // Every fixed section is written, even when absent or empty, and then only as a bare
        // heading.
        val canonical = source.order.map { sections.find { s -> s.name == it } ?: Sec(it) }
        // Other sections follow the fixed ones, ordered by where each was last seen.
        val extra = sections.filter { it.name !in source.order }
        val body = (canonical + extra).joinToString("\n\n") { s ->
            val content = s.lines.joinToString("\n").trim()
            if (content.isEmpty()) "$HEADING${s.name}" else "$HEADING${s.name}\n$content"
        }
        val introText = intro.joinToString("\n").trim()
        return if (introText.isEmpty()) body else "$introText\n\n$body"
    }

    private const val HEADING = "## "

    private class Names(
        val about: String,
        val people: String,
        val projects: String,
        val routine: String,
        val preferences: String,
        /** Cabeçalhos antigos e o nome canônico que os substitui. */
        val renamed: Map<String, String>,
    ) {
        val order: List<String> get() = listOf(about, people, projects, routine, preferences)
    }

    private val PT = Names(
        about = "Sobre mim",
        people = "Pessoas e grupos",
        projects = "Projetos e assuntos",
        routine = "Rotina",
        preferences = "Preferências",
        renamed = mapOf(
            "Reuniões que se repetem" to "Rotina",
            "Trabalho atual" to "Projetos e assuntos",
        ),
    )

    private val EN = Names(
        about = "About me",
        people = "People and groups",
        projects = "Projects and topics",
        routine = "Routine",
        preferences = "Preferences",
        renamed = mapOf(
            "Recurring meetings" to "Routine",
            "Current work" to "Projects and topics",
        ),
    )
}
