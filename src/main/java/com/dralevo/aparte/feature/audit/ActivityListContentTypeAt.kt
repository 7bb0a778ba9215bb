/*
 * Turns an index into the content type computed for the item at that position.
 */
package com.dralevo.aparte.feature.audit

class ActivityListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
