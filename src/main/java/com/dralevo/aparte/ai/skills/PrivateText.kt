package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateData

/**
 * Turns the private-data counts of a text into plain words.
 */
object PrivateText {
    /** The warnings a piece of text draws, or none when nothing was found. */
    fun problems(text: String): List<String> =
        PrivateData.counts(text).takeIf { it.isNotEmpty() }?.let { listOf(PrivateData.warning(it)) } ?: emptyList()
}
