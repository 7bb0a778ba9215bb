package com.dralevo.aparte.feature.notes

/**
 * Ignores its argument and always returns null, whatever the item.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
