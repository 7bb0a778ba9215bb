/*
 * Supplies the Portuguese and English texts for the settings section that manages meeting types
 * and skills. Each one passes both versions to localized. Every property is a getter, so localized
 * runs again on each read instead of once when the object is created. Three functions build texts
 * from a CustomKind or CustomEntry: the editor title, the confirmation title and the detail line
 * shown under each row.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.CustomEntry
import com.dralevo.aparte.ai.skills.CustomKind
import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized

/**
 * Textos de Ajustes para a seção "Types & Skills".
 */
object CustomizationsStrings {

    val TITLE: String get() = localized("Tipos e skills", "Types & Skills")
    val TYPES: String get() = localized("Tipos de reunião", "Meeting types")
    val SKILLS: String get() = localized("Skills", "Skills")

    val TYPES_INTRO: String get() = localized(
        "Cada tipo escolhe as skills dos botões do assistente, em ordem, e leva uma descrição que a IA lê com a transcrição. Escolha o tipo ao começar a gravação ou depois, pelo menu da reunião.",
        "Each type picks the assistant buttons' skills, in order, and carries a description the AI reads with the transcript. Pick the type when you start recording or later, from the meeting's menu.",
    )

    val SKILLS_INTRO: String get() = localized(
        "As skills são arquivos Markdown com um cabeçalho. Editar uma skill de fábrica cria uma cópia sua, que vale no lugar da original até você restaurar o padrão. As respostas já geradas não mudam.",
        "Skills are Markdown files with a header. Editing a built-in skill creates your own copy, which replaces the original until you restore the default. Answers already generated don't change.",
    )

    val EDIT: String get() = localized("Editar…", "Edit…")
    val RESTORE: String get() = localized("Restaurar padrão…", "Restore Default…")
    val DELETE: String get() = localized("Apagar…", "Delete…")
    val NEW_TYPE: String get() = localized("Novo tipo…", "New Type…")
    val NEW_SKILL: String get() = localized("Nova skill…", "New Skill…")
    val REVEAL: String get() = localized("Mostrar no Finder", "Show in Finder")

    val EDITED: String get() = localized("Editado por você", "Edited by you")
    val YOURS: String get() = localized("Criado por você", "Created by you")
    val NEWER: String get() = localized(
        "Há uma versão nova de fábrica",
        "A newer default is available",
    )
    val PROBLEMS: String get() = localized(
        "O arquivo tem problemas; vale a última versão válida",
        "The file has problems; the last valid version is used",
    )

    val EDITOR_BODY: String get() = localized(
        "Cabeçalho entre as linhas ---, com uma chave por linha (chave: valor), e o texto depois. Ao salvar, o app confere o arquivo e aponta todos os problemas de uma vez.",
        "Header between the --- lines, one key per line (key: value), and the text after it. When you save, the app checks the file and points out every problem at once.",
    )
    val EDITOR_FIELD: String get() = localized("Conteúdo do arquivo", "File contents")
    val USE_DEFAULT: String get() = localized(
        "Usar o padrão de fábrica",
        "Use the Default",
    )
    /**
     * Save, Cancel and the delete confirmation delegate to CommonStrings, so these buttons read
     * the shared texts rather than keeping their own copies.
     */
    val SAVE: String get() = CommonStrings.SAVE
    val CANCEL: String get() = CommonStrings.CANCEL
    val INVALID: String get() = localized(
        "O arquivo não foi salvo:",
        "The file wasn't saved:",
    )

    val RESTORE_BODY: String get() = localized(
        "A sua cópia é apagada e volta a valer a versão de fábrica.",
        "Your copy is deleted and the built-in version is used again.",
    )
    val DELETE_BODY: String get() = localized(
        "O arquivo é apagado. As respostas já geradas ficam nas reuniões.",
        "The file is deleted. Answers already generated stay in the meetings.",
    )

    /** Nome de arquivo sugerido ao criar algo novo. */
    val NEW_TYPE_FILE: String get() = localized("novo-tipo", "new-type")
    /**
     * Like NEW_TYPE_FILE, this is only a suggested base name that the user can change in the
     * new-item flow.
     */
    val NEW_SKILL_FILE: String get() = localized("nova-skill", "new-skill")
    val RESTORE_CONFIRM: String get() = localized("Restaurar", "Restore")
    val DELETE_CONFIRM: String get() = CommonStrings.DELETE

    /** "Editar “nome”", "Novo tipo de reunião" ou "Nova skill" — conforme o caso. */
    fun editTitle(kind: CustomKind, name: String?): String = when {
        // A non-null name means an existing entry, whatever its kind. Only a null name falls back
        // to the kind, so editTitle(CustomKind.SKILL, "Resumo") still gives "Edit “Resumo”".
        name != null -> localized("Editar “$name”", "Edit “$name”")
        kind == CustomKind.TYPE -> localized("Novo tipo de reunião", "New meeting type")
        else -> localized("Nova skill", "New skill")
    }

    /**
     * O alerta depende de haver ou não uma versão de fábrica para voltar.
     */
    fun restoreTitle(entry: CustomEntry): String = if (entry.builtIn) {
        // Built-in entries get the restore wording, which pairs with RESTORE_BODY and
        // RESTORE_CONFIRM. All other entries get the delete wording, which pairs with DELETE_BODY
        // and DELETE_CONFIRM.
        localized("Restaurar o padrão de “${entry.name}”?", "Restore the default of “${entry.name}”?")
    } else {
        localized("Apagar “${entry.name}”?", "Delete “${entry.name}”?")
    }

    /**
     * A descrição, quando não está em branco, e uma nota sobre o estado do arquivo.
     *
     * Problema vence qualquer outra nota.
     */
    fun detail(entry: CustomEntry): String {
        // The branch order sets the priority. A newer default also wins over an edit, so a
        // built-in entry that is both edited and has newerDefault shows NEWER, not EDITED.
        val note = when {
            entry.problems.isNotEmpty() -> PROBLEMS
            entry.newerDefault -> NEWER
            // An edited built-in entry is a user copy over a default, so it gets EDITED. An edited
            // entry that is not built-in gets YOURS, and an unedited entry with no problems gets
            // no note.
            entry.edited && entry.builtIn -> EDITED
            entry.edited -> YOURS
            else -> null
        }
        // A blank description and a null note are both dropped before joining. For example, "Daily
        // sync" with newerDefault gives "Daily sync · A newer default is available", while a blank
        // description with no note gives an empty string.
        return listOfNotNull(entry.description.takeIf { it.isNotBlank() }, note).joinToString(" · ")
    }
}
