@file:JvmName("AppLanguageKt")

package com.dralevo.aparte.core.common

/**
 * The string for the active [Language] — one branch at the call site instead of a resource
 * framework.
 */
fun localized(pt: String, en: String): String = Language.pick(pt, en)

/** The same, written from the Portuguese text: `"Notas".localized("Notes")`. */
@JvmName("localizedFrom")
fun String.localized(en: String): String = localized(this, en)
