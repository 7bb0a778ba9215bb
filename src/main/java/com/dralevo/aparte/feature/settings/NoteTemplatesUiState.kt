package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.SavedTemplate
import com.dralevo.aparte.ai.skills.TemplateGroups

/**
 * The open group is stored by name, so the list of templates can change without losing the user's
 * place.
 */
data class NoteTemplatesUiState(
    val templates: List<SavedTemplate> = emptyList(),
    val editing: TemplateEditor? = null,
    val deleting: SavedTemplate? = null,
    val discarding: Boolean = false,
    val focus: Int = 0,
    /** The open group, by name. */
    val browsing: String? = null,
    /** Search inside the open group. */
    val query: String = "",
) {
    /**
     * This is worked out again on every read, and `found` reads it each time too.
     */
    val groups: List<Pair<String, List<SavedTemplate>>>
        get() = TemplateGroups.grouped(templates) { it.group }

    /** The open group's own templates, narrowed by the search. Empty for an
     * empty or missing group. */
    val found: List<SavedTemplate>
        get() {
            val inGroup = groups.firstOrNull { it.first == browsing }?.second ?: emptyList()
            return inGroup.filter { NoteTemplatesSearch.matches(it, query) }
        }
}
