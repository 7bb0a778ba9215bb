/*
 * Constant identifiers for the memory settings register, one for each element. All of them share
 * the "settings-memory" prefix.
 */
package com.dralevo.aparte.feature.settings

object MemoryTags {
    const val SECTION = "settings-memory"
    const val USE = "settings-memory-use"
    const val LEARN = "settings-memory-learn"
    const val EDITOR = "settings-memory-editor"
    const val PRIVATE_DATA = "settings-memory-private-data"
    const val EDIT = "settings-memory-edit"
    const val EDITING = "settings-memory-editing"
    const val EDITOR_PAGE = "settings-memory-editor-page"
    const val EDITOR_FIELD = "settings-memory-editor-field"
    const val SAVE = "settings-memory-save"
    const val CLEAR = "settings-memory-clear"
    const val CONFIRM = "settings-memory-confirm"

    /**
     * Adds the position to the prefix so that each undo row gets its own distinct identifier. For
     * example, undo(0) gives "settings-memory-undo-0".
     */
    fun undo(index: Int): String = "settings-memory-undo-$index"
}
