/*
 * Holds the string test tags for the Library screen: fixed constants for single elements, and
 * builder functions that add an id to a prefix so each folder or page gets its own tag.
 */
package com.dralevo.aparte.feature.library

/** Test tags for the Library screen. */
object LibraryTags {
    const val LIST = "library-list"
    const val BLANK_MENU = "library-blank-menu"
    const val RESULTS = "library-results"
    const val RENAME = "library-rename"
    const val DELETE = "library-delete"
    const val TYPE = "library-type"
    const val PLAN = "library-plan"
    const val TITLE = "library-title"
    const val GROUP_NAME = "library-group-name"
    const val DELETE_GROUP = "library-delete-group"
    const val GROUP_CHIP = "library-group-chip"
    const val DRAG = "library-drag"

    // MARK: Pages section
    const val NEW_PAGE = "library-new-page"
    const val RENAME_PAGE = "library-rename-page"
    const val DELETE_PAGE = "library-delete-page"
    const val PAGE_RESULTS = "library-page-results"
    const val IMPORTED = "library-imported"
    const val UNDO_IMPORT = "library-undo-import"

    /** Header of the Folders section. */
    const val FOLDERS = "library-folders-header"

    /**
     * Each builder appends the raw id to its prefix, so group(7) gives "library-group-7" and
     * page(7) gives "library-page-7"; since the prefixes differ, a folder and a page with the same
     * id never share a tag.
     */
    fun group(id: Long) = "library-group-$id"
    fun groupAdd(id: Long) = "library-group-add-$id"
    fun more(id: Long) = "library-group-more-$id"
    fun page(id: Long) = "library-page-$id"
    fun locked(id: Long) = "library-page-locked-$id"

    /** One folder in the Pages view. */
    const val PAGE_FOLDER = "library-page-folder"
}
