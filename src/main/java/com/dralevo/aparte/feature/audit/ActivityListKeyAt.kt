/*
 * Maps a list index to the key computed from the item found there.
 */
package com.dralevo.aparte.feature.audit

class ActivityListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
