package com.dralevo.aparte.feature.notes

class NoteAssistantPanelItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks the item up by index and then applies key, so an index outside items makes List.get
     * throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
