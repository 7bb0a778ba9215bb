/*
 * Turns a per-item content-type function into a lookup by index over a fixed list of items.
 */
package com.dralevo.aparte.feature.meeting

private class NotesPanelItemContentType(
    private val contentType: (NoteItem) -> Any?,
    private val items: List<NoteItem>,
) : (Int) -> Any? {

    /**
     * An index outside the list throws from items[index].
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
