package com.dralevo.aparte.feature.notes

/**
 * Returns a null key for every item, whatever the item is.
 */
object NoteAssistantPanelItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
