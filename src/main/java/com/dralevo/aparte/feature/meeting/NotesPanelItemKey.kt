/*
 * Turns a per-item key function into a lookup by index over a fixed list of items.
 */
package com.dralevo.aparte.feature.meeting

private class NotesPanelItemKey(
    private val key: (NoteItem) -> Any,
    private val items: List<NoteItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
