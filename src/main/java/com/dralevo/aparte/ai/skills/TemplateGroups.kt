package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.TextFold

/** Note templates shelved by their group, groups by name and the ungrouped ones last. */
object TemplateGroups {
    fun <T> grouped(items: List<T>, group: (T) -> String?): List<Pair<String, List<T>>> {
        val shelves = items.groupBy { group(it)?.trim()?.ifEmpty { null } }
        return shelves.filterKeys { it != null }.toList().sortedBy { TextFold.fold(it.first!!) }.map { it.first!! to it.second } +
            listOfNotNull(shelves[null]?.let { TemplateStrings.OTHER to it })
    }
}
