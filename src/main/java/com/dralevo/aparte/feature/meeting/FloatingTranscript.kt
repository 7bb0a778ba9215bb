package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence

object FloatingTranscript {
    const val LINE_HEIGHT = 22
    const val READING_ALPHA = 0.85f
    const val FOLLOW_ALPHA_STEP = 0.35f
    /**
     * Extra rows added to the visible lines when sizing the overlay.
     */
    const val FADE_LINES = 2

    /** One line per sentence, skipping sentences with no text, caption or tail. */
    fun lines(sentences: List<LiveSentence>): List<FloatingLine> = sentences.mapNotNull { sentence ->
        val text = listOf(sentence.text, sentence.caption).filter { it.isNotBlank() }.joinToString(" ")
        // A sentence with only a tail still gets a line; only fully empty ones are dropped.
        if (text.isBlank() && sentence.tail.isBlank()) return@mapNotNull null
        // A one-sentence Bubble lets the line reuse label() and colorIndex; speaker is kept only
        // for SYSTEM.
        val bubble = Bubble(
            channel = sentence.channel,
            speaker = if (sentence.channel == SourceKind.SYSTEM) sentence.speaker else null,
            sentences = listOf(sentence),
        )
        FloatingLine(
            id = sentence.key,
            label = label(bubble),
            channel = sentence.channel,
            colorIndex = bubble.colorIndex,
            text = text,
            tail = sentence.tail,
            final = sentence.final,
        )
    }

    /**
     * Microphone is always "you"; others fall back from person name to "P<speaker>" to the meeting
     * label.
     */
    fun label(bubble: Bubble): String = when {
        bubble.channel == SourceKind.MICROPHONE -> MeetingStrings.YOU
        else -> bubble.personName ?: bubble.speaker?.let { "P$it" } ?: MeetingStrings.MEETING
    }

    /**
     * Reading mode: every line stays at 0.85. Follow mode keeps the visible lines opaque and fades
     * each line beyond them by FOLLOW_ALPHA_STEP, down to 0.
     */
    fun alpha(distance: Int, visible: Int, following: Boolean): Float =
        if (!following) READING_ALPHA
        else when {
            // With visible 3: distance 3 gives 0.65, 4 gives 0.30, 5 clamps to 0.
            distance < visible -> 1f
            else -> (1f - (distance - visible + 1) * FOLLOW_ALPHA_STEP).coerceAtLeast(0f)
        }

    /**
     * For example, 4 visible lines give (4 + 2) * 22 = 132.
     */
    fun height(visible: Int): Int = (visible + FADE_LINES) * LINE_HEIGHT
}
