/*
 * Holds the note lock's user-facing text, each value passing a Portuguese and an English string to
 * localized through a getter, so the choice is made again on every read instead of fixed once at
 * object creation.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.localized

/** The note lock's copy. */
object NoteLockStrings {

    val LOCKED_TITLE: String get() = localized(
        "Esta nota está trancada",
        "This note is locked",
    )
    /**
     * Both languages must keep saying the same thing: the notes PIN differs from the app PIN, and
     * an opened note stays open until relocked or the app quits.
     */
    val LOCKED_BODY: String get() = localized(
        "Digite o PIN das notas trancadas para abrir. Ele é diferente do PIN do app. " +
            "A nota fica aberta até você trancar de novo ou fechar o app.",
        "Enter the locked notes PIN to open it. It's different from the app's PIN. " +
            "The note stays open until you lock it again or quit the app.",
    )
    val LOCK_TITLE: String get() = localized("Trancar esta nota?", "Lock this note?")
    /**
     * Confirmation copy before locking, warning that only the title stays visible.
     */
    val LOCK_BODY: String get() = localized(
        "A nota passa a ser cifrada com uma chave própria e só abre com o PIN das notas. " +
            "Ela sai da busca, do assistente e da memória; o título continua visível.",
        "The note gets its own key and only opens with the notes PIN. It leaves search, " +
            "the assistant and memory; the title stays visible.",
    )

    /**
     * In every pair the first argument is Portuguese and the second English.
     */
    val PIN: String get() = localized("PIN das notas", "Notes PIN")
    val OPEN: String get() = localized("Abrir", "Open")
    val LOCK: String get() = localized("Trancar", "Lock")
    val TOUCH_ID: String get() = localized("Usar o Touch ID", "Use Touch ID")
    val CANCEL: String get() = localized("Cancelar", "Cancel")
    val WRONG: String get() = localized("PIN incorreto.", "Wrong PIN.")

    /**
     * The trailing ellipsis on the lock entry signals that a further prompt follows.
     */
    val MENU_LOCK: String get() = localized("Trancar nota…", "Lock Note…")
    val MENU_REMOVE: String get() = localized("Tirar a tranca", "Remove Lock")
    val MENU_RELOCK: String get() = localized("Trancar notas agora", "Lock Notes Now")

    /**
     * The notice tells the user that a locked note's text is sent to the AI provider and that the
     * chat is not saved.
     */
    val ASSISTANT_NOTICE: String get() = localized(
        "Nota trancada: quando você pergunta, o texto dela vai para o provedor de IA. " +
            "Esta conversa não fica salva.",
        "Locked note: when you ask, its text goes to the AI provider. This chat isn't saved.",
    )
}
