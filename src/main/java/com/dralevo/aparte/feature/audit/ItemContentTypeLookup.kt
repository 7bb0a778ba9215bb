package com.dralevo.aparte.feature.audit

/** Maps a lazy list index to the [contentType] of the item at that index in [items]. */
internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
