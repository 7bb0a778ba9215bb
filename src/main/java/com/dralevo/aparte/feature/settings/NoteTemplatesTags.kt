/*
 * Fixed tag strings that UI tests use to find the note templates section, its rows and groups, the
 * group page, the more button, the search field, the editor and its field, and delete. All of them
 * begin with "settings-note-template".
 */
package com.dralevo.aparte.feature.settings

/** Test tags for the Note Templates settings section. */
object NoteTemplatesTags {
    const val SECTION = "settings-note-templates"
    const val ROW = "settings-note-template-row"
    const val GROUP = "settings-note-template-group"
    const val GROUP_PAGE = "settings-note-template-group-page"
    const val MORE = "settings-note-template-more"
    const val SEARCH = "settings-note-template-search"
    const val EDITOR = "settings-note-template-editor"
    const val EDITOR_FIELD = "settings-note-template-field"
    const val DELETE = "settings-note-template-delete"
}
