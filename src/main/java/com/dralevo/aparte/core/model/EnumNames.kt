/*
 * Looks up an enum constant by exact, case-sensitive name; a null or unmatched name gives null, or
 * the given fallback in enumOr.
 */
package com.dralevo.aparte.core.model

import kotlin.enums.enumEntries

inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? =
    name?.let { n -> enumEntries<E>().firstOrNull { it.name == n } }

inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
    enumOrNull(name) ?: fallback
