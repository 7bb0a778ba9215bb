/*
 * Adds the optional hint, quote and transcript heights and lets a taller menu win; with nothing
 * shown and menu 0 the height is 96.
 */
package com.dralevo.aparte.feature.meeting

object FloatingBarLayout {
    fun height(lines: Int, transcript: Boolean, preview: Boolean = false, menu: Int = 0, autoStop: Boolean = false): Int {
        val hint = if (autoStop) 96 else 0
        val quote = if (preview) 128 else 0
        val body = hint + quote + if (transcript) FloatingTranscript.height(lines) else 0
        return maxOf(32 + body, menu) + 48 + 16
    }
}
