/*
 * A key function that returns null for every item, whatever it is given.
 */
package com.dralevo.aparte.feature.meeting

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
