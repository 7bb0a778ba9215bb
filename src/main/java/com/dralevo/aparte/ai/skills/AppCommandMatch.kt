/*
 * Resolves a query to items of any type by comparing normalized titles.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.TextFold

/**
 * The shared library-entity match ladder: exact (accent/case/space-insensitive) first,
 * contains second, giving zero, one or many matches.
 */
object AppCommandMatch {
    fun <T> pick(query: String, items: List<T>, title: (T) -> String): Matched<T> {
        val key = normal(query)
        // Without this, an empty key would contains-match every item.
        if (key.isEmpty()) return Matched.None
        val exact = items.filter { normal(title(it)) == key }
        if (exact.size == 1) return Matched.One(exact.single())
        if (exact.size > 1) return Matched.Many(exact)
        // Reached only when nothing matched exactly; e.g. "plan" finds "team plan" and "plan
        // review", giving Many.
        val partial = items.filter { normal(title(it)).contains(key) }
        return when {
            partial.isEmpty() -> Matched.None
            partial.size == 1 -> Matched.One(partial.single())
            else -> Matched.Many(partial)
        }
    }

    /**
     * Each whitespace run becomes one space, so "a  b " equals "a b".
     */
    fun normal(text: String): String =
        TextFold.fold(text).replace(Regex("\\s+"), " ").trim()
}
