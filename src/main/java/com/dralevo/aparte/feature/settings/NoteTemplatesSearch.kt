package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.SavedTemplate
import com.dralevo.aparte.core.common.TextFold

/**
 * Search over note templates: one contains-predicate over the template's
 * name, summary and sections, with both sides folded by [TextFold].
 */
object NoteTemplatesSearch {
    const val PREVIEW = 5

    /**
     * True when every word of [query] appears in the template's searchable
     * text (folded). A blank query matches everything.
     */
    fun matches(template: SavedTemplate, query: String): Boolean {
        // The query is folded before splitting, so words come from the folded text and are
        // compared against a haystack folded the same way.
        val folded = fold(query)
        // Runs of spaces leave empty pieces; dropping them means a query of only spaces has no
        // words and matches every template.
        val words = folded.split(' ').filter { word -> word.isNotBlank() }
        if (words.isEmpty()) return true

        // A null summary is left out. Parts are joined with spaces, so a query word never spans
        // the summary and a section.
        val searchable = listOfNotNull(template.name, template.summary)
            .joinToString(" ") + " " + template.sections.joinToString(" ")
        val haystack = fold(searchable)
        // Each word is a substring test, so "jour" matches "journal", and word order does not
        // matter.
        return words.all { word -> haystack.contains(word) }
    }

    /** Folds [text] with [TextFold]. */
    fun fold(text: String): String = TextFold.fold(text)
}
