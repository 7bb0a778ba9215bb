package com.dralevo.aparte.feature.notes

/**
 * The content type for position [index]: the supplied [contentType]
 * applied to the matching item.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. items is looked up on each call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
