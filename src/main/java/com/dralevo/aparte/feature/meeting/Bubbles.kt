package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence

object Bubbles {
    /**
     * Same-speaker pieces share a bubble unless separated by a pause this long.
     */
    const val GAP_MS = 60_000L

    /** A bubble keeps filling until a turn is long enough to deserve its own
     *  bubble: span, sentence count, or volume (whichever first). */
    const val SPAN_MS = 90_000L
    const val MAX_SENTENCES = 6
    const val MAX_CHARS = 400

    /** Bubble color slots — personas wrap onto them once a meeting has more. */
    const val COLORS = 8

    /** A pause this long inside one speaker's run opens a new bubble, which is
     *  marked as continuing the previous one. */
    const val PARAGRAPH_MS = 4_000L

    /** Where final engine text breaks into sentences — after end punctuation
     *  and whitespace, but not before a lowercase continuation. */
    private val SENTENCE_END = Regex("""(?<=[.?!…])\s+(?!\p{Ll})""")

    fun group(sentences: List<LiveSentence>, gapMs: Long = GAP_MS): List<Bubble> {
        val out = mutableListOf<Bubble>()
        var count = 0
        var chars = 0
        for (s in sentences) {
            // Mic sentences carry no speaker, so consecutive mic pieces always compare as the same
            // speaker.
            val speaker = s.speaker.takeIf { s.channel == SourceKind.SYSTEM }
            for (piece in pieces(s)) {
                val last = out.lastOrNull()
                // Bubbles are never built empty, so tail is null only when there is no bubble yet.
                val tail = last?.sentences?.last()

                // Same channel, same speaker and a pause under the gap: the same thought.
                val continues = last != null && tail != null &&
                    last.channel == s.channel && last.speaker == speaker &&
                    piece.startMs - tail.endMs < gapMs
                // A run stops growing once it is a full turn's worth.
                val closed = last != null && tail != null && (
                    count >= MAX_SENTENCES ||
                    chars >= MAX_CHARS ||
                    piece.startMs - last.startMs >= SPAN_MS ||
                    piece.startMs - tail.endMs >= PARAGRAPH_MS
                )
                // A new bubble opens on a channel or speaker change, a pause of gapMs, or a size,
                // span or PARAGRAPH_MS limit; only the last case leaves continues true.
                if (last == null || tail == null || !continues || closed) {
                    out.add(Bubble(s.channel, speaker, listOf(piece), continues))
                    count = 0
                    chars = 0
                } else if (piece.piece > 0 && sameSegment(tail, piece)) {
                    // Pieces of the same raw segment are glued back together.
                    out[out.lastIndex] = last.copy(
                        sentences = last.sentences.dropLast(1) + tail.copy(
                            text = tail.text + " " + piece.text,
                            span = tail.span?.let { first -> piece.span?.let { first.first..it.last } },
                            endMs = piece.endMs,
                            ends = piece.ends,
                        ),
                    )
                } else out[out.lastIndex] = last.copy(sentences = last.sentences + piece)
                // Glued pieces count too, so MAX_SENTENCES limits pieces rather than shown
                // sentences; limits are checked before adding, so a bubble can overshoot by one
                // piece.
                count++
                chars += piece.text.trim().length
            }
        }
        return out
    }

    /** Split a final sentence into per-sentence pieces for layout. Piece times
     *  are interpolated by character position. Partials don't split. */
    fun pieces(sentence: LiveSentence): List<LiveSentence> {
        if (!sentence.final) return listOf(sentence)
        val text = sentence.text.trim()
        val matches = SENTENCE_END.findAll(text).map { it.range }.toList()
        if (matches.isEmpty()) return listOf(sentence)
        val starts = listOf(0) + matches.map { it.last + 1 }
        val ends = matches.map { it.first } + text.length
        val span = sentence.endMs - sentence.startMs
        // Times split by character offset: an 8,000 ms sentence "Hi. Yes." (8 chars) gives points
        // start, start+4,000 and end. Text is never empty here, since a match needs characters.
        val points = starts.map { sentence.startMs + span * it / text.length } + sentence.endMs
        return starts.indices.map { i ->
            sentence.copy(
                startMs = points[i],
                endMs = points[i + 1],
                text = text.substring(starts[i], ends[i]),
                piece = i,
                span = starts[i] until ends[i],
                ends = i == starts.lastIndex,
            )
        }
    }

    private fun sameSegment(a: LiveSentence, b: LiveSentence) =
        a.channel == b.channel && a.sentenceId == b.sentenceId && a.part == b.part
}
