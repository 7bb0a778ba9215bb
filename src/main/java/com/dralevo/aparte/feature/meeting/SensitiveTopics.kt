/*
 * Flags transcript sentences that ask about protected personal topics by matching fixed Portuguese
 * and English phrases for each topic. detect lowercases the text and returns the first topic, in
 * declaration order, that has any matching pattern. latest first limits the input to a trailing
 * window of final sentences, then reports the newest microphone sentence that detect flags. words
 * builds every pattern, so each phrase must sit between the string edge or a non-letter on both
 * sides.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import java.util.Locale

/**
 * A narrow, deliberate list of phrases per topic — not a classifier.
 */
object SensitiveTopics {
    /** Matched against lowercased text; boundaries are non-letters rather than \b. */
    private val patterns: Map<SensitiveTopic, List<Regex>> = mapOf(
        SensitiveTopic.AGE to words(
            "quantos anos (você|vc) tem",
            "qual (é )?a sua idade",
            "sua idade",
            "ano (em )?que (você )?nasceu",
            "how old are you",
            "your age",
            "what year were you born",
        ),
        SensitiveTopic.PREGNANCY to words(
            "grávida", "gravidez", "gestante",
            "pretende engravidar",
            "pregnant", "pregnancy",
        ),
        SensitiveTopic.FAMILY to words(
            "(você |vc )?tem filhos",
            "pretende ter filhos", "planeja ter filhos", "quer ter filhos",
            "planos de família",
            "do you have (any )?(kids|children)",
            "plan(ning)? to have (kids|children)",
            "family plans",
        ),
        SensitiveTopic.RELIGION to words(
            "religião", "sua igreja", "qual (é )?a sua fé",
            "religion", "religious", "your church",
        ),
        SensitiveTopic.HEALTH to words(
            "problema de saúde", "alguma doença", "doença crônica",
            "tem (alguma )?deficiência", "toma (algum )?remédio",
            "health (problem|issue|condition)",
            "(do you have|have you got) (a|any) disability",
            "any (illness|disease)", "take (any )?medication",
        ),
        SensitiveTopic.MARITAL to words(
            "(você |vc )?é casad[oa]", "estado civil", "tem namorad[oa]",
            "solteir[oa]\\?", "are you married", "marital status",
            "your (husband|wife|boyfriend|girlfriend)",
        ),
        SensitiveTopic.ORIGIN to words(
            "de onde (você|vc) é originalmente",
            "qual (é )?a sua (etnia|raça|nacionalidade)", "sua cor",
            "where are you (originally )?from",
            "your (ethnicity|race|nationality)",
        ),
        SensitiveTopic.ORIENTATION to words(
            "orientação sexual", "(você |vc )?é gay",
            "sexual orientation", "are you gay",
        ),
    )

    /**
     * Each phrase is wrapped as its own group between start-or-non-letter and end-or-non-letter.
     * "sua idade" therefore matches "qual sua idade?", but "pregnant" does not match inside
     * "pregnantly". \p{L} counts accented letters such as "á" as letters.
     */
    private fun words(vararg xs: String) =
        xs.map { Regex("(^|[^\\p{L}])($it)($|[^\\p{L}])") }

    /** The first topic with a pattern found in the lowercased text, or null. */
    fun detect(text: String): SensitiveTopic? {
        // Locale.ROOT keeps lowercasing independent of the device locale, and every pattern is
        // written in lowercase, so matching is effectively case-insensitive.
        val clean = text.lowercase(Locale.ROOT)
        // mapOf keeps insertion order, so if the text hits several topics the earlier-declared one
        // wins. For example, "are you married? do you have kids" yields FAMILY rather than
        // MARITAL.
        return patterns.entries.firstOrNull { (_, pats) -> pats.any { it.containsMatchIn(clean) } }?.key
    }

    /** How many recent final sentences latest() looks at by default. */
    const val WINDOW = 4

    /**
     * The most recent microphone sentence within the window that contains a
     * match, with its topic.
     */
    fun latest(sentences: List<LiveSentence>, window: Int = WINDOW): Pair<String, SensitiveTopic>? {
        // Filtering comes before takeLast, so only final sentences count toward the window. With
        // six finals and a window of 4, the oldest two are ignored. A negative window makes
        // takeLast throw.
        val recent = sentences.filter { it.final }.takeLast(window)
        // The scan starts from the newest sentence. Non-microphone sentences still take up window
        // slots but are never reported.
        val hit = recent.lastOrNull { it.channel == SourceKind.MICROPHONE && detect(it.text) != null }
            ?: return null
        // The text is checked again to recover the topic. The !! holds because this same text
        // already passed detect in the predicate.
        return hit.key to detect(hit.text)!!
    }

}
