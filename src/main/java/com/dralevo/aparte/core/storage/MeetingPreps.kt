/*
 * Caps a prep at MAX characters, trimmed; blank becomes null.
 */
package com.dralevo.aparte.core.storage

object MeetingPreps {
    const val MAX = 8000

    fun clean(prep: String?): String? = prep?.trim()?.take(MAX)?.trim()?.ifEmpty { null }
}
