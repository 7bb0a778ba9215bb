package com.dralevo.aparte.feature.audit

/** Maps a lazy list index to the [key] of the item at that index in [items]. */
internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be below items.size, or List.get throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
