@file:JvmName("AppLanguageKt")

package com.dralevo.aparte.core.common

/**
 * The string for the active [Language] — one branch at the call site instead of a resource
 * framework.
 */
fun localized(pt: String, en: String): String = Language.pick(pt, en)

/** This Portuguese text, or [en] when the active [Language] is English. */
@JvmName("localizedTo")
fun String.localized(en: String): String = localized(this, en)
