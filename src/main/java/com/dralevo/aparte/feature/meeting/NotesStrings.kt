/*
 * Supplies the text users see in the notes section. Most entries pick Portuguese or English
 * through localized, and a few reuse CommonStrings. Three functions build text around a count, a
 * time or a note's text.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized

/** Strings of the Notes section. */
object NotesStrings {
    /**
     * Every call here passes the Portuguese text first and the English text second, so keep that
     * order when adding entries. Each entry is a getter, so localized runs on every read rather
     * than once.
     */
    val TITLE: String get() = localized("Anotações", "Notes")
    val NEW: String get() = localized("Nova anotação", "New Note")
    val ADD: String get() = localized("Adicionar anotação", "Add Note")
    val SHOW: String get() = localized("Ver anotação", "Show Note")

    /** Count word of the heading, "N Notes" / "N anotações" (the title when zero). */
    fun count(n: Int): String = when (n) {
        0 -> TITLE
        // A count of 1 takes the singular form. Any other nonzero count falls to the plural
        // branch, so count(3) gives "3 notes" and count(-1) gives "-1 notes".
        1 -> localized("1 anotação", "1 note")
        else -> localized("$n anotações", "$n notes")
    }
    val EMPTY_TITLE: String get() = localized("Nenhuma anotação", "No Notes")
    val EMPTY_MESSAGE: String get() = localized(
        "Escreva o que importa para você: um lembrete, uma dúvida, um próximo passo. As anotações ficam só neste Mac.",
        "Write down what matters to you: a reminder, a question, a next step. Notes stay on this Mac only.",
    )

    val FIELD: String get() = localized("Anotação", "Note")
    val PLACEHOLDER: String get() = localized("Escreva uma anotação… Markdown funciona.", "Write a note… Markdown works.")
    /**
     * SAVE, CANCEL and DELETE_CONFIRM return the shared CommonStrings text and do not call
     * localized here.
     */
    val SAVE: String get() = CommonStrings.SAVE
    val CANCEL: String get() = CommonStrings.CANCEL
    val EDIT: String get() = localized("Editar", "Edit")
    val DELETE_MENU: String get() = localized("Apagar…", "Delete…")

    val DELETE_TITLE: String get() = localized("Apagar esta anotação?", "Delete this note?")
    val DELETE_BODY: String get() = localized(
        "A anotação será apagada deste Mac. Isso não pode ser desfeito.",
        "The note will be deleted from this Mac. This can't be undone.",
    )
    val DELETE_CONFIRM: String get() = CommonStrings.DELETE

    val OPTIONS: String get() = localized("Opções da anotação", "Note options")

    /** "Go to {time} in the conversation". */
    fun jump(time: String): String = localized("Ir para $time na conversa", "Go to $time in the conversation")

    /** "{time}: {text}", or the bare text untimed. */
    fun note(time: String?, text: String): String = if (time == null) text else "$time: $text"
    val CONTEXT: String get() = localized("Contexto", "Context")
    val CONTEXT_ADD: String get() = localized("Adicionar contexto…", "Add Context…")
    val CONTEXT_NONE: String get() = localized("Sem contexto.", "No context.")
    val CONTEXT_FIELD: String get() = localized("Contexto da reunião", "Meeting context")
    val CONTEXT_PLACEHOLDER: String get() = localized(
        "Nome da reunião, idioma, quantas pessoas, pauta…",
        "Meeting name, language, how many people, agenda…",
    )
    /**
     * The text shown while the context cannot be edited during a recording.
     */
    val CONTEXT_LOCKED: String get() = localized(
        "O contexto pode ser editado quando a gravação terminar.",
        "The context can be edited once the recording ends.",
    )
    /**
     * The Portuguese and English versions of this text say the same thing, so change both
     * together.
     */
    val CONTEXT_DETAIL: String get() = localized(
        "A IA lê o contexto junto com a transcrição nas skills e no Perguntar. Mudar o contexto não renomeia a reunião. As anotações não vão para a IA.",
        "The AI reads the context with the transcript in the skills and in Ask. Changing it doesn't rename the meeting. Notes don't go to the AI.",
    )
    /**
     * MORE and LESS are the two labels of an expand-and-collapse toggle.
     */
    val MORE: String get() = localized("Mostrar mais", "Show More")
    val LESS: String get() = localized("Mostrar menos", "Show Less")
}
