package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.LiveSentence

/** The transcript as plain text: timed and named bubbles under a title. */
object TranscriptText {
    fun format(title: String, sentences: List<LiveSentence>, time: (Long) -> String): String {
        // Partial sentences are dropped before grouping; each text is trimmed and joined by single
        // spaces.
        val body = Bubbles.group(sentences.filter { it.final }).joinToString("\n\n") { bubble ->
            "[${time(bubble.startMs)}] ${bubble.name}: ${bubble.sentences.joinToString(" ") { it.text.trim() }}"
        }
        return "$title\n\n$body\n"
    }
}
