package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.model.NameSuggestion
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.storage.SpeakerNames

/**
 * Converts a model's per-speaker answers into persistable [NameSuggestion]s, rejecting every
 * hallucination by deterministic local code: only names that are provable against the meeting's
 * own words (or its memory text) are kept.
 */
object SpeakerNameRules {

    /** Longest memory line kept for a suggestion. */
    private const val MAX_LINE = 300

    /**
     * Returns the suggestions that survived validation, keyed by speaker id.
     *
     * @param answers the model's per-speaker answers
     * @param candidates the speakers the request covered, addressed by their "P<ordinal>" label
     * @param others speakers whose names and suggested names are already taken; a name colliding
     *   with one of these is rejected
     * @param segments the meeting's transcript (evidence is matched against the speaker's own turn)
     * @param model the model id that produced the answers, stored with each suggestion
     * @param memory the meeting's memory text, when there is one
     */
    fun resolve(
        answers: List<SpeakerNameAnswer>,
        candidates: List<Speaker>,
        others: List<Speaker>,
        segments: List<Segment>,
        model: String?,
        memory: String? = null,
    ): Map<Long, NameSuggestion> {
        // Labels follow the "P<ordinal>" form the request used. An answer with any other label is
        // dropped. If two candidates share an ordinal, the last one wins.
        val byLabel = candidates.associateBy { "P${it.ordinal}" }
        // Compared in folded form, so a name that only differs in accents or case from a taken
        // one loses.
        val taken =
            others
                .flatMap { listOfNotNull(it.name, it.suggestion?.name) }
                .map(::fold)
                .toSet()

        val proposed =
            answers.mapNotNull { answer ->
                val speaker = byLabel[answer.speaker.trim()] ?: return@mapNotNull null
                // A name that SpeakerNames.clean turns into null drops the answer.
                val name = SpeakerNames.clean(answer.name) ?: return@mapNotNull null
                if (fold(name) in taken) return@mapNotNull null
                // A name this speaker already rejected is never offered again, even with different
                // accents or case.
                if (speaker.rejectedNames.any { fold(it) == fold(name) }) return@mapNotNull null
                // Duplicate seqs are kept once. A seq that has no segment yields an empty turn, so
                // it never counts as proof.
                val evidence = answer.evidence.distinct().filter { said(name, turn(it, segments)) }
                // A memory line is an accepted proof on its own, but it is dropped when the
                // speaker's own turns already prove the name.
                val line = answer.memory?.let { line(it, memory)?.takeIf { l -> said(name, l) } }
                if (evidence.isEmpty() && line == null) return@mapNotNull null
                speaker to
                    NameSuggestion(
                        name = name,
                        model = model,
                        evidence = evidence,
                        memory = if (evidence.isEmpty()) line else null,
                    )
            }

        // A name claimed twice, or a speaker given two names, is ambiguous: all such proposals are dropped.
        val counts = proposed.groupingBy { fold(it.second.name) }.eachCount()
        // Counts are taken after validation. An answer that failed a check does not make a valid
        // one ambiguous.
        val people = proposed.groupingBy { it.first.id }.eachCount()
        return proposed
            .filter { (speaker, suggestion) -> counts[fold(suggestion.name)] == 1 && people[speaker.id] == 1 }
            .associate { (speaker, suggestion) -> speaker.id to suggestion }
    }

    /** True when [text] contains the name's first word as a whole (accent-folded) word. */
    fun said(name: String, text: String): Boolean {
        val first = words(name).firstOrNull()
        // A one-letter first word proves nothing, since it would match too many words.
        if (first == null || first.length < 2) return false
        // Matches whole words only, so "Ana" is not proved by "Anabela".
        return words(text).any { it == first }
    }

    /**
     * Finds the memory line a quote refers to: bullet markers stripped and trimmed, then the folded
     * quote and the folded line must contain one another. Returns the memory's own text, not the
     * quote, cut to [MAX_LINE] characters.
     */
    fun line(quoted: String, memory: String?): String? {
        // Quotes under 3 characters are refused because they would be contained in almost any
        // line.
        val query = fold(quoted).trim()
        if (query.length < 3) return null
        // Null memory gives null. "- item" and "* item" both become "item".
        val lines = memory?.lines()?.map { it.trim().removePrefix("-").removePrefix("*").trim() } ?: return null
        // Empty lines are skipped because "" is contained in every query. The first matching line
        // wins.
        return lines
            .firstOrNull { line -> line.isNotEmpty() && (fold(line).contains(query) || query.contains(fold(line))) }
            ?.take(MAX_LINE)
    }

    /** The speaker's combined turn for a seq, joining consecutive segments of the same source and
     *  speaker (so a name split across two phrases is still findable). */
    private fun turn(seq: Int, segments: List<Segment>): String {
        // Time order, with seq breaking ties, so the turn reads the same whatever order the input
        // has.
        val ordered = segments.sortedWith(compareBy(Segment::startMs, Segment::seq))
        val start = ordered.indexOfFirst { it.seq == seq }
        if (start < 0) return ""
        val anchor = ordered[start]
        // The anchor always matches itself. The join stops at the first segment from another
        // source or speaker.
        return ordered.drop(start)
            .takeWhile { it.source == anchor.source && it.speakerId == anchor.speakerId }
            .joinToString(" ") { it.text }
    }

    /**
     * Any run of non-letters and non-digits splits words. A hyphenated name's first word is only
     * the part before the hyphen.
     */
    private fun words(text: String): List<String> = fold(text).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    // Accent- and case-insensitive form for name and word comparison.
    fun fold(text: String): String = TextFold.fold(text)
}
