/*
 * Content-type function that returns null for every item passed to it.
 */
package com.dralevo.aparte.feature.audit

object AiListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
