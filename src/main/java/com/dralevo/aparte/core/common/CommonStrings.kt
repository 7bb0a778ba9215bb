package com.dralevo.aparte.core.common

/**
 * The shared string catalogue — for copy that appears across several features, such as the
 * everyday dialog actions.
 */
object CommonStrings {

    /**
     * These are getters, not stored values, so each read follows the language active at that
     * moment.
     */
    val CANCEL: String get() = localized("Cancelar", "Cancel")
    val SAVE: String get() = localized("Salvar", "Save")
    val DELETE: String get() = localized("Apagar", "Delete")
    val COPY: String get() = localized("Copiar", "Copy")
    val OK: String get() = localized("OK", "OK")
}
