package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind

/**
 * Fires when an overheard line looks like a question.
 */
internal object QuestionTrigger : InsightTrigger {

    /**
     * Starting words that make a line without a final mark a question.
     */
    private val STARTS = listOf(
        "o que", "qual", "quais", "quando", "quem", "onde", "quanto", "quantos",
        "quantas", "por que", "pra que", "para que", "alguém sabe", "alguém tem",
        "você sabe", "vocês sabem", "será que",
        "what", "which", "when", "why", "who", "where", "how much", "how many",
        "how do", "how does", "how can", "how would", "does anyone", "do you know",
        "is there", "are there", "can you", "could you", "should we",
    )

    /** Lines with fewer words than this are never taken as questions. */
    private const val MIN_WORDS = 3

    /**
     * Segments from the microphone never fire, whatever their text.
     */
    override fun fires(segment: Segment): Boolean =
        segment.source != SourceKind.MICROPHONE && looksLikeQuestion(segment.text)

    fun looksLikeQuestion(text: String): Boolean {
        // Leading quotes, dashes and spaces are ignored.
        val clean = text.trim()
            .trimStart { it == '"' || it == '“' || it == '\'' || it == '-' || it == '—' || it == ' ' }
            .lowercase()
        // Only tokens holding a letter or digit count as words, so "what?" is one word and returns
        // false despite its question mark.
        if (clean.split(Regex("""\s+""")).count { word -> word.any { it.isLetterOrDigit() } } < MIN_WORDS) {
            return false
        }
        // A question mark settles it.
        if (clean.endsWith("?")) return true
        // A period or an exclamation mark ends a statement even when the words
        // start like a question: "what I meant to say".
        if (clean.endsWith(".") || clean.endsWith("!")) return false
        // The trailing space or comma keeps "whatever you say" from matching "what", and
        // "whenever" from matching "when".
        return STARTS.any { clean.startsWith("$it ") || clean.startsWith("$it,") }
    }
}
