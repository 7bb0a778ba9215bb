/*
 * Holds the user-facing text for the note templates settings section: the section itself, its
 * group page, the template editor and the delete confirmation. Each property has a custom getter,
 * so `localized` runs on every read and chooses between its two texts at that moment rather than
 * once when the object is created. SAVE, CANCEL and DELETE_CONFIRM forward to CommonStrings
 * instead of carrying their own text pairs. The functions put names, counts and queries into both
 * texts before `localized` chooses one.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.SavedTemplate
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized

/**
 * Note Templates section copy: the section, its group page, the drafting
 * editor, and the delete confirmation. Each value is localized when read.
 */
object NoteTemplatesStrings {
    val TITLE: String get() = localized("Modelos de nota", "Note Templates")
    /**
     * Describes the same header keys that STARTER writes and that EDITOR_BODY repeats, so a change
     * to the header format should update all three together.
     */
    val INTRO: String get() = localized(
        "Cada modelo é um arquivo Markdown: o cabeçalho com \"tipo:\", \"resumo:\" e as chaves que a nota preenche, o título e as seções. Numa nota nova, o assistente lê só os nomes e os resumos para escolher o modelo e depois monta a nota com ele. Crie um modelo aqui ou peça no chat de uma nota, como “crie um modelo de diário com humor e gratidão”.",
        "Each template is a Markdown file: the header with \"type:\", \"summary:\" and the keys the note fills in, the title and the sections. In a new note, the assistant reads only the names and the summaries to pick a template, then sets the note up with it. Create a template here or ask in a note's chat, like “create a journal template with mood and gratitude”.",
    )
    val EMPTY: String get() = localized("Nenhum modelo ainda.", "No templates yet.")
    val NO_SECTIONS: String get() = localized("Sem seções", "No sections")
    val NEW: String get() = localized("Novo modelo…", "New Template…")
    val MORE: String get() = localized("Ver mais", "Show More")
    val GENERATE_DEMO: String get() = localized("Gerar demo", "Generate Demo")
    val REGENERATE_DEMO: String get() = localized("Gerar de novo", "Generate Again")
    val GENERATING_DEMO: String get() = localized(
        "A IA está criando uma nota de exemplo com dados fictícios…",
        "The AI is writing a sample note with made-up data…",
    )
    /**
     * The four DEMO_ texts cover a missing demo, a stale demo, a failed generation and no
     * connected provider; callers choose which one applies.
     */
    val DEMO_MISSING: String get() = localized(
        "Este modelo ainda não tem demo. A IA cria uma nota de exemplo com dados fictícios.",
        "This template has no demo yet. The AI writes a sample note with made-up data.",
    )
    val DEMO_STALE: String get() = localized(
        "O modelo mudou depois desta demo.",
        "The template changed after this demo.",
    )
    val DEMO_FAILED: String get() = localized(
        "Não deu para gerar a demo. Confira o provedor de IA e tente de novo.",
        "The demo couldn't be generated. Check the AI provider and try again.",
    )
    val DEMO_NO_PROVIDER: String get() = localized(
        "Conecte um provedor de IA para gerar a demo deste modelo.",
        "Connect an AI provider to generate this template's demo.",
    )
    val EDIT: String get() = localized("Editar…", "Edit…")
    val DELETE: String get() = localized("Apagar…", "Delete…")
    val REVEAL: String get() = localized("Mostrar no Finder", "Show in Finder")
    val EDITOR_BODY: String get() = localized(
        "Cabeçalho entre as linhas ---, com \"tipo:\" e o nome do modelo, \"resumo:\" com uma frase de quando usá-lo e as chaves que a nota preenche; depois o título com # e as seções, listas e tabelas, sem as entradas. O assistente ao lado muda o modelo pelo que você pedir.",
        "Header between the --- lines, with \"type:\" and the template's name, \"summary:\" with one sentence on when to use it, and the keys the note fills in; then the title with # and the sections, lists and tables, without entries. The assistant beside it changes the template as you ask.",
    )
    val EDITOR_FIELD: String get() = localized("Conteúdo do modelo", "Template contents")
    val SAVE: String get() = CommonStrings.SAVE
    val CANCEL: String get() = CommonStrings.CANCEL
    val INVALID: String get() = localized("O modelo não foi salvo:", "The template wasn't saved:")
    val DELETE_BODY: String get() = localized(
        "O arquivo do modelo é apagado. As notas já criadas com ele não mudam.",
        "The template file is deleted. Notes already created from it don't change.",
    )
    val DELETE_CONFIRM: String get() = CommonStrings.DELETE

    /** A blank template's starting contents: the header, a title and one section. */
    val STARTER: String get() = localized(
        "---\ntipo: Novo modelo\nresumo: \n---\n# Novo modelo\n\n## Seção\n",
        "---\ntype: New template\nsummary: \n---\n# New template\n\n## Section\n",
    )

    /** "Edit “name”" for an existing template, "New note template" for a blank one. */
    fun editTitle(name: String?): String = if (name != null) {
        localized("Editar “$name”", "Edit “$name”")
    } else {
        localized("Novo modelo de nota", "New note template")
    }

    /**
     * Nothing checks the numbers against each other: showing(5, 12) gives "Showing 5 of 12
     * templates" whatever the values are.
     */
    fun showing(shown: Int, total: Int): String = localized(
        "Mostrando $shown de $total modelos",
        "Showing $shown of $total templates",
    )

    fun searchIn(group: String): String = localized("Buscar em $group", "Search $group")

    /** The total when every template was found, else "found of total". */
    fun count(found: Int, total: Int): String = when {
        found == total -> localized(
            if (total == 1) "1 modelo" else "$total modelos",
            if (total == 1) "1 template" else "$total templates",
        )
        else -> localized("$found de $total modelos", "$found of $total templates")
    }

    /**
     * The query is inserted exactly as typed, not in its folded search form.
     */
    fun noMatch(query: String): String = localized(
        "Nenhum modelo com “$query”.",
        "No templates match “$query”.",
    )

    fun deleteTitle(name: String): String =
        localized("Apagar “$name”?", "Delete “$name”?")

    /** The row's subtitle: its summary, else the section list, else a plain note. */
    fun detail(template: SavedTemplate): String = template.summary
        ?: template.sections.joinToString(" · ").ifEmpty { NO_SECTIONS }
}
