package com.dralevo.aparte.feature.notes

/**
 * The key for position [index]: the supplied [key] applied to the
 * matching item.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. items is looked up on each call.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
