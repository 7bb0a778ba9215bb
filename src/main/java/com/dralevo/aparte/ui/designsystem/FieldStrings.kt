/*
 * Supplies field labels in the current language, looked up again on each access, and formats a
 * length-against-limit counter.
 */
package com.dralevo.aparte.ui.designsystem

import com.dralevo.aparte.core.common.localized

internal object FieldStrings {
    val SEARCH get() = localized("Buscar", "Search")
    val CLEAR get() = localized("Limpar busca", "Clear Search")
    val SHOW_PASSWORD get() = localized("Mostrar senha", "Show Password")
    val HIDE_PASSWORD get() = localized("Ocultar senha", "Hide Password")

    /**
     * For example, count(1234, 5000) reads "1,234 / 5,000" with the English separator.
     */
    fun count(length: Int, max: Int): String = "${length.thousands()} / ${max.thousands()}"

    /** Groups digits in threes, with the separator of the current language. */
    private fun Int.thousands(): String =
        toString().reversed().chunked(3).joinToString(localized(".", ",")).reversed()
}
