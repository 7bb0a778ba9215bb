package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.SourceKind

/**
 * Assembles transcription events into the in flight transcript.
 *
 * Each recognized sentence starts out provisional, gaining or settling
 * parts as windows complete, and is replaced wholesale by its final parts
 * when the utterance commits.
 *
 * It also keeps the latest partial caption line, which is deliberately
 * separate from the sentence entries: the transcriber's running guess at
 * the words being spoken right now. A caption is shown as a row but never
 * counted as speech overlap.
 */
internal class LiveTranscript {

    private val entries = LinkedHashMap<Pair<SourceKind, Long>, Entry>()

    /** At most one latest guess per channel. */
    private val captions = LinkedHashMap<SourceKind, LiveCaption>()

    /** Latest part end seen per channel; captions starting earlier are ignored. */
    private val closedUntil = LinkedHashMap<SourceKind, Long>()

    private class Entry(
        val channel: SourceKind,
        val sentenceId: Long,
        var startMs: Long,
        var endMs: Long,
        /** Per-part text while the utterance is still being spoken. */
        val provisional: MutableMap<Long, String> = LinkedHashMap(),
        /** The committed transcript, once the utterance sealed. */
        var finalParts: List<LivePart>? = null,
    )

    /**
     * @param stable the leading words of the current guess.
     * @param tail the words still being corrected at its end (may be empty).
     */
    fun caption(channel: SourceKind, sentenceId: Long, startMs: Long, endMs: Long, stable: String, tail: String) {
        // Once a part has been closed on this channel, a late caption must not reopen it.
        if (startMs < (closedUntil[channel] ?: Long.MIN_VALUE)) return
        // Whenever the guess goes away it must go away completely.
        if (stable.isBlank() && tail.isBlank()) captions.remove(channel)
        else captions[channel] = LiveCaption(sentenceId, startMs, endMs, stable.trim(), tail.trim())
    }

    fun provisional(channel: SourceKind, sentenceId: Long, partStart: Long, startMs: Long, endMs: Long, text: String) {
        // This runs before the sealed check, so even an update for a sealed sentence still closes
        // its channel up to endMs.
        closeCaption(channel, endMs)
        val entry = entries.getOrPut(channel to sentenceId) { Entry(channel, sentenceId, startMs, endMs) }
        if (entry.finalParts != null) return // the sentence is already sealed
        // The range only widens; removing a part never shrinks it.
        entry.startMs = minOf(entry.startMs, startMs)
        entry.endMs = maxOf(entry.endMs, endMs)
        if (text.isBlank()) entry.provisional.remove(partStart) else entry.provisional[partStart] = text.trim()
        // Removing the last provisional part drops the entry, so a sentence with no text leaves no
        // empty row. A blank first update creates the entry and removes it again here.
        if (entry.provisional.isEmpty()) entries.remove(channel to sentenceId)
    }

    fun final(channel: SourceKind, sentenceId: Long, startMs: Long, endMs: Long, text: String, segmentId: Long? = null) =
        final(channel, sentenceId, listOf(LivePart(startMs, endMs, text.trim(), segmentId = segmentId)))

    fun final(channel: SourceKind, sentenceId: Long, parts: List<LivePart>) {
        // Retire any caption these parts have already overtaken.
        parts.maxOfOrNull { it.endMs }?.let { closeCaption(channel, it) }
        val kept = parts.filter { it.text.isNotBlank() }
        // All parts blank means the sentence is dropped entirely, even if it had provisional text.
        if (kept.isEmpty()) {
            entries.remove(channel to sentenceId)
            return
        }
        val entry = entries.getOrPut(channel to sentenceId) {
            Entry(channel, sentenceId, kept.first().startMs, kept.last().endMs)
        }
        // The range comes from the first and last kept parts, so parts are expected in time order.
        // Once finalParts is set, sentences() no longer reads the provisional text.
        entry.startMs = kept.first().startMs
        entry.endMs = kept.last().endMs
        entry.finalParts = kept
    }

    /** The parts with the given [segmentIds] have been attributed to [speakerId]. */
    fun setSpeaker(segmentIds: Collection<Long>, speakerId: Long?) {
        // A part without a segment id never matches. A null speakerId clears the attribution.
        updateParts { part ->
            if (part.segmentId in segmentIds) part.copy(speakerId = speakerId) else part
        }
    }

    /** Folds speaker [from] into [into] everywhere it appears. */
    fun replaceSpeaker(from: Long, into: Long) {
        updateParts { part -> if (part.speakerId == from) part.copy(speakerId = into) else part }
    }

    /** Attributes parts to speakers by their segment id. */
    fun assign(speakers: Map<Long, Long?>) {
        updateParts { part ->
            val segment = part.segmentId
            // Segments missing from the map keep their current speaker rather than being cleared.
            if (segment != null && speakers.containsKey(segment)) part.copy(speakerId = speakers[segment]) else part
        }
    }

    /** Replaces the part with [segmentId] by [pieces]. */
    fun split(segmentId: Long, pieces: List<LivePart>) {
        // Only the first sealed entry holding the segment is changed, and provisional entries are
        // never searched.
        val entry = entries.values.firstOrNull { e -> e.finalParts?.any { it.segmentId == segmentId } == true } ?: return
        // finalParts is non-null here because the match above required it. The pieces take the
        // part's place in order, and an empty list removes the part.
        entry.finalParts = entry.finalParts!!.flatMap { if (it.segmentId == segmentId) pieces else listOf(it) }
    }

    /** A part was edited; its original text is kept alongside. */
    fun retext(segmentId: Long, text: String, original: String?, model: String?) {
        updateParts { part ->
            if (part.segmentId == segmentId) part.copy(text = text, original = original, editedModel = model) else part
        }
    }

    /** Drops every live caption. */
    fun clearCaptions() = captions.clear()

    /**
     * Resetting closedUntil lets captions of any start time through again.
     */
    fun clear() {
        entries.clear()
        captions.clear()
        closedUntil.clear()
    }

    /**
     * Speech turns named so far: the time range of every attributed part of
     * system audio, grouped by speaker.
     */
    fun spans(): Map<Long, List<LongRange>> = entries.values
        .filter { it.channel == SourceKind.SYSTEM }
        .flatMap { it.finalParts.orEmpty() }
        .mapNotNull { part -> part.speakerId?.let { it to (part.startMs..part.endMs) } }
        .groupBy({ it.first }, { it.second })

    /** A transcript in display order: by start time, then channel, then part. */
    fun sentences(
        name: (Long) -> String? = { null },
        recognized: (Long) -> Boolean = { false },
        ordinal: (Long) -> Int? = { null },
    ): List<LiveSentence> {
        val fromEntries = entries.values.flatMap { entry ->
            val parts = entry.finalParts
            if (parts == null) {
                // Provisional pieces are joined in order of their part start.
                val text = entry.provisional.entries.sortedBy { it.key }.joinToString(" ") { it.value }
                // A caption is attached only when it belongs to this same sentence, and it can
                // extend the row's end past the entry's.
                val caption = captions[entry.channel]?.takeIf { it.sentenceId == entry.sentenceId }
                listOf(
                    LiveSentence(
                        entry.channel, entry.sentenceId, entry.startMs, maxOf(entry.endMs, caption?.endMs ?: entry.endMs),
                        text, final = false,
                        caption = caption?.stable.orEmpty(), tail = caption?.tail.orEmpty(),
                    )
                )
            } else {
                // Every sealed part becomes its own row; its index orders rows that share a start
                // time.
                parts.mapIndexed { index, part ->
                    LiveSentence(
                        entry.channel, entry.sentenceId, part.startMs, part.endMs, part.text,
                        final = true, part = index,
                        speaker = part.speakerId?.let(ordinal),
                        segmentId = part.segmentId,
                        name = part.speakerId?.let(name),
                        recognized = part.speakerId?.let(recognized) ?: false,
                        original = part.original, editedModel = part.editedModel,
                    )
                }
            }
        }
        // Captions whose sentence has no entry yet become rows of their own.
        val bare = captions.filter { (channel, caption) -> (channel to caption.sentenceId) !in entries }
            .map { (channel, caption) ->
                LiveSentence(
                    channel, caption.sentenceId, caption.startMs, caption.endMs,
                    text = "",
                    final = false,
                    caption = caption.stable, tail = caption.tail,
                )
            }
        // The sort is stable, so rows equal on all three keys keep entry order.
        return (fromEntries + bare).sortedWith(compareBy({ it.startMs }, { it.channel.ordinal }, { it.part }))
    }

    /** Marks [channel] closed up to [endMs] and drops a caption this part has overtaken. */
    private fun closeCaption(channel: SourceKind, endMs: Long) {
        // closedUntil only moves forward: after a part ending at 5000, a later part ending at 4000
        // leaves 5000, so a caption starting at 4800 stays ignored while one starting at 5000 is
        // still accepted.
        closedUntil[channel] = maxOf(closedUntil[channel] ?: Long.MIN_VALUE, endMs)
        // Only a caption that started before this part's end is dropped.
        if ((captions[channel]?.startMs ?: Long.MAX_VALUE) < endMs) captions.remove(channel)
    }

    /**
     * Only sealed entries change. Provisional ones keep a null finalParts.
     */
    private fun updateParts(change: (LivePart) -> LivePart) {
        for (entry in entries.values) entry.finalParts = entry.finalParts?.map(change)
    }

    /**
     * The running guess for the utterance being spoken: the [stable] words
     * and the still-changing [tail].
     */
    private class LiveCaption(
        val sentenceId: Long,
        val startMs: Long,
        val endMs: Long,
        val stable: String,
        val tail: String,
    )
}
