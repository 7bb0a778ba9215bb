/*
 * Supplies every label the markdown surface shows or announces, each built by handing a Portuguese
 * and an English form to localized. The properties are getters, so their text is produced again on
 * each read rather than fixed once.
 */
package com.dralevo.aparte.ui.designsystem.markdown

import com.dralevo.aparte.core.common.localized

// === the seams ============================================================================
/**
 * Everything the surface must say in the app's language.
 */
object MarkdownStrings {
    val COPY_CODE get() = localized("Copiar código", "Copy Code")

    val TABLE get() = localized("Tabela", "Table")
    val LIST get() = localized("Lista", "List")
    val QUOTE get() = localized("Citação", "Quote")

    /**
     * With no language the label is plain "Code"; given "kotlin", the English form reads "kotlin
     * code".
     */
    fun code(language: String?): String = if (language == null) {
        localized("Código", "Code")
    } else {
        localized("Código $language", "$language code")
    }

    fun alert(kind: AlertKind): String = when (kind) {
        AlertKind.NOTE -> localized("Nota", "Note")
        AlertKind.TIP -> localized("Dica", "Tip")
        AlertKind.IMPORTANT -> localized("Importante", "Important")
        AlertKind.WARNING -> localized("Atenção", "Warning")
        AlertKind.CAUTION -> localized("Cuidado", "Caution")
    }

    /** "item 2 de 4", nested to its level, ticked to its state. */
    fun listItem(position: Int, count: Int, level: Int, task: Boolean?): String {
        val item = localized("item $position de $count", "item $position of $count")
        // Level 1 or lower adds nothing, so only nested items mention their depth.
        val nested = if (level <= 1) "" else localized(", nível $level", ", level $level")
        val ticked = when (task) {
            true -> localized(", feito", ", done")
            false -> localized(", pendente", ", not done")
            null -> ""
        }
        // Parts join in this order: position 2 of 4 at level 3 with task false gives "item 2 of 4,
        // level 3, not done".
        return item + nested + ticked
    }
}
