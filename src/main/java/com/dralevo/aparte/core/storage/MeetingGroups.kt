/*
 * Normalises a group name and colour index before use.
 */
package com.dralevo.aparte.core.storage

object MeetingGroups {
    const val MAX_NAME = 40
    const val COLORS = 8

    fun clean(name: String?): String? {
        // Trims again after take, since cutting at MAX_NAME can leave a trailing space.
        val collapsed = name?.trim()?.replace(Regex("\\s+"), " ")?.take(MAX_NAME)?.trim()
        return collapsed?.ifEmpty { null }
    }

    /** An out-of-range color index becomes null. */
    fun color(index: Int?): Int? = index?.takeIf { it in 0 until COLORS }
}
