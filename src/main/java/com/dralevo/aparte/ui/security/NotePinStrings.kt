/*
 * Holds the Portuguese and English texts of the notes PIN screens, each pair passed to localized
 * with the Portuguese text first. Every property is a getter, so localized runs again on each read
 * rather than once, and the object caches no text.
 */
package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.common.localized

object NotePinStrings {
    val TITLE get() = localized("PIN das notas trancadas", "Locked notes PIN")
    val CREATE_TITLE get() = localized("Criar o PIN das notas trancadas", "Create the locked notes PIN")
    val ABOUT get() = localized(
        "As notas trancadas usam um PIN próprio, diferente do PIN do app. " +
            "Mesmo quem souber o PIN do Aparte não abre essas notas.",
        "Locked notes use their own PIN, different from the app's PIN. Even someone who knows Aparte's PIN can't open these notes.",
    )
    val WARNING get() = localized(
        "Se você esquecer este PIN, as notas trancadas não podem ser abertas, nem por nós.",
        "If you forget this PIN, your locked notes can't be opened, not even by us.",
    )
    /**
     * The label says PIN or password, matching NotePinState, which accepts any 8 to 200 characters
     * with no rule on digits.
     */
    val PIN get() = localized("PIN ou senha das notas", "Notes PIN or password")
    val NEW get() = localized("Novo PIN das notas", "New notes PIN")
    val CURRENT get() = localized("PIN atual das notas", "Current notes PIN")
    val APP_CURRENT get() = localized("PIN atual do app", "Current app PIN")
    val CONFIRM get() = localized("Repita o PIN das notas", "Repeat the notes PIN")
    val CREATE get() = localized("Criar o PIN das notas", "Create Notes PIN")
    val CHANGE get() = localized("Trocar o PIN das notas", "Change Notes PIN")
    val REMOVE get() = localized("Apagar o PIN das notas", "Delete Notes PIN")
    val CREATE_AND_LOCK get() = localized("Criar e trancar", "Create and Lock")
    /**
     * ON and OFF are status labels, and LEGACY is a third status for notes that still rely on the
     * app PIN.
     */
    val ON get() = localized("Criado", "Created")
    val LEGACY get() = localized("Usa o PIN do app", "Uses the app PIN")
    val MAKE_OWN get() = localized("Criar um PIN próprio", "Create Its Own PIN")
    /**
     * Pairs with MAKE_OWN and APP_CURRENT: leaving the app PIN asks for a new notes PIN and the
     * app PIN as confirmation.
     */
    val LEGACY_ABOUT get() = localized(
        "Suas notas trancadas ainda usam o PIN do app. " +
            "Crie um PIN próprio para elas e confirme com o PIN do app.",
        "Your locked notes still use the app PIN. Create their own PIN and confirm with the app PIN.",
    )
    val OFF get() = localized("Ainda não criado", "Not created yet")
    val SAME_AS_APP get() = localized(
        "Use um PIN diferente do PIN do app.",
        "Use a PIN that's different from the app's PIN.",
    )
    /**
     * The text says the PIN can be deleted only after the lock is removed from every locked note.
     */
    val REMOVE_BLOCKED get() = localized(
        "Tire a tranca das notas trancadas antes de apagar o PIN delas.",
        "Remove the lock from your locked notes before deleting their PIN.",
    )
    val FAILED get() = localized("Não deu para mudar o PIN das notas.", "Couldn't change the notes PIN.")
}
