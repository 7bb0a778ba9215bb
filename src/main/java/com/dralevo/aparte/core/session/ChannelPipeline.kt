package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.Agc
import com.dralevo.aparte.core.audio.FloatRing
import com.dralevo.aparte.core.audio.StreamChunk
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.vad.SpeechDetector
import com.dralevo.aparte.core.vad.SpeechSegment

/**
 * One audio channel's front end: gains the audio, buffers it in a ring,
 * detects speech, and turns sentences into decode requests.
 *
 * Sample offsets are the channel's own total sample count since its source
 * started.
 */
internal class ChannelPipeline(
    private val channel: SourceKind,
    private val detector: SpeechDetector,
    private val settings: PipelineSettings,
    /** Audio time in ms of a channel-absolute sample offset. */
    private val toMs: (Long) -> Long,
    private val agc: Agc = Agc(),
    /** Observes each closed speech segment. */
    private val onSpeech: (SpeechSegment) -> Unit = {},
) : AutoCloseable {
    // All lengths here are samples at 16 kHz. For example, a 300 ms margin is 4,800 samples.
    private val ring = FloatRing(16_000 * settings.ringSeconds)
    private val margin = 16_000 * settings.marginMs / 1000
    private val silence = (settings.vad.minSilenceSeconds * 16_000).toLong()
    private val captionMinSpeech = 16_000 * settings.captionMinSpeechMs / 1000
    private val captionWindow = 16_000 * settings.captionWindowMs / 1000
    private val tracker =
        SentenceTracker(
            16_000 * settings.sentencePauseMs / 1000,
            16_000 * settings.maxSentenceMs / 1000,
        )

    /** Speech spans since the last final decode. */
    private val sentenceSpans = mutableListOf<LongRange>()

    /** Samples accepted so far. */
    val position get() = ring.end

    val speaking get() = detector.speaking

    fun accept(chunk: StreamChunk): List<DecodeRequest> {
        // Chunks must be contiguous, or every channel-absolute offset after a gap or overlap would
        // be wrong.
        require(chunk.startSample == ring.end) {
            "chunk at ${chunk.startSample}, expected ${ring.end}"
        }
        // Gain is applied before buffering, so speech detection and every decode see the same
        // audio.
        val audio = agc.process(chunk.samples)
        ring.append(audio)
        val out = mutableListOf<DecodeRequest>()
        for (segment in detector.accept(audio)) handle(segment, out)
        // A sentence can come due on elapsed audio alone, without a segment closing.
        due()?.let { out += it }
        return out
    }

    /** Call freely — it decides nothing until a sentence actually comes due. */
    fun tick(): List<DecodeRequest> = listOfNotNull(due())

    /** Whether the live sentence has enough speech for a caption decode. */
    val captionReady: Boolean
        get() {
            val start = detector.speechStartSample ?: return false
            return ring.end - start >= captionMinSpeech
        }

    /**
     * A caption decode of the live sentence so far: the growing sentence,
     * capped to the caption window.
     */
    fun caption(): DecodeRequest? {
        val start = detector.speechStartSample ?: return null
        if (ring.end - start < captionMinSpeech) return null
        // Never earlier than the sentence start, the caption window or the oldest sample still in
        // the ring.
        val from = maxOf(start, ring.end - captionWindow, ring.start)
        return DecodeRequest(
            kind = DecodeKind.CAPTION,
            channel = channel,
            sentenceId = tracker.nextId,
            partStart = start,
            startMs = toMs(start),
            endMs = toMs(ring.end),
            audioStartMs = toMs(from),
            samples = ring.slice(from, ring.end),
        )
    }

    private fun due(): DecodeRequest? {
        // While speech continues, the tracker is asked only for overdue sentences, measured
        // silence samples behind the ring end. Otherwise it is asked what is due now.
        val bounds =
            if (detector.speaking) tracker.overdue(ring.end - silence) else tracker.due(ring.end)
        return bounds?.let(::final)
    }

    fun flush(): List<DecodeRequest> {
        val out = mutableListOf<DecodeRequest>()
        for (segment in detector.flush()) handle(segment, out)
        tracker.flush()?.let { out += final(it) }
        return out
    }

    override fun close() = detector.close()

    private fun handle(segment: SpeechSegment, out: MutableList<DecodeRequest>) {
        onSpeech(segment)
        // A new segment can close the previous sentence. That final goes out before this segment's
        // provisional.
        tracker.add(segment.startSample, segment.endSample)?.let { out += final(it) }
        sentenceSpans += segment.startSample until segment.endSample
        // There is no provisional decode when the tracker reports no open sentence.
        val id = tracker.openId
        if (id != null) {
            out +=
                DecodeRequest(
                    kind = DecodeKind.PROVISIONAL,
                    channel = channel,
                    sentenceId = id,
                    partStart = segment.startSample,
                    startMs = toMs(segment.startSample),
                    endMs = toMs(segment.endSample),
                    audioStartMs = toMs(segment.startSample),
                    samples = segment.samples,
                )
        }
    }

    // Spans are copied and then cleared, so each final carries only the spans since the previous
    // final.
    private fun final(bounds: SentenceBounds): DecodeRequest {
        // Pads both ends by margin, clipped to the audio the ring still holds.
        val from = maxOf(bounds.startSample - margin, ring.start, 0L)
        val to = minOf(bounds.endSample + margin, ring.end)
        return DecodeRequest(
            kind = DecodeKind.FINAL,
            channel = channel,
            sentenceId = bounds.id,
            partStart = bounds.startSample,
            startMs = toMs(bounds.startSample),
            endMs = toMs(bounds.endSample),
            audioStartMs = toMs(from),
            samples = ring.slice(from, to),
            spans = sentenceSpans.toList(),
        ).also { sentenceSpans.clear() }
    }
}
