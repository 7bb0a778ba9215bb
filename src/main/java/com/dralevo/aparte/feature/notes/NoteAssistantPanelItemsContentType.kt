package com.dralevo.aparte.feature.notes

class NoteAssistantPanelItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as NoteAssistantPanelItemsKey but applies contentType, so the index must lie in
     * 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
