/*
 * Recognized text with its timed words; isBlank checks only the text.
 */
package com.dralevo.aparte.core.stt

import com.dralevo.aparte.core.model.TimedWord

data class Transcript(val text: String, val words: List<TimedWord>) {
    val isBlank: Boolean
        get() = text.isBlank()
}
