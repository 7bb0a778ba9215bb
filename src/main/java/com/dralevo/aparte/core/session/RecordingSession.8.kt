package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewSegment
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

class RecordingSession(
    private val repository: MeetingRepository,
    private val clock: MonotonicClock,
    private val measurements: Measurements,
) : RecorderControl, SpeakerCorrections {

    private var tracker: SpeakerTracker? = null

    private val speakerLock = Mutex()
    private val lock = Mutex()
    internal val live = LiveTranscript()
    private val pacer = CaptionPacer(captionsOn = ::captionsOn)
    private val captionTexts = mutableMapOf<SourceKind, CaptionText>()
    private val firstCaptions = mutableMapOf<SourceKind, Long>()
    private var meetingId: MeetingId? = null
    private var originNanos = 0L

    /**
     * Routes a decode result to captions, provisional text or a stored final segment,
     * then records its timings.
     */
    internal suspend fun onResult(result: DecodeResult) {
        val request = result.request
        val text = result.transcript.text
        if (request.kind == DecodeKind.CAPTION) {
            // Captions return early, so they skip measure() and the outer publish(); caption()
            // records its own decode time and publishes itself.
            speakerLock.withLock { caption(result) }
            return
        }
        speakerLock.withLock {
            if (request.kind == DecodeKind.PROVISIONAL) {
                live.provisional(
                    request.channel,
                    request.sentenceId,
                    request.partStart,
                    request.startMs,
                    request.endMs,
                    text,
                )
            } else {
                val id = meetingId
                val words = result.transcript.words.map { it.shifted(request.audioStartMs) }
                val speakers = tracker
                // With no meeting or blank text no segment is stored, but the sentence is still
                // closed with empty text so it does not stay provisional.
                if (id == null || text.isBlank()) {
                    // Nothing to store: close the sentence with empty text.
                    live.final(
                        request.channel,
                        request.sentenceId,
                        request.startMs,
                        request.endMs,
                        "",
                    )
                } else if (request.channel == SourceKind.SYSTEM && speakers != null) {
                    // System-channel finals go through speaker attribution only while a tracker
                    // exists; otherwise they are stored like any other channel.
                    finalWithSpeakers(id, request, text, words, speakers)
                } else {
                    // The stored text is trimmed, while the live transcript gets the untrimmed
                    // text together with the stored segment id.
                    val stored = repository.appendSegment(
                        id,
                        NewSegment(
                            request.startMs,
                            request.endMs,
                            text.trim(),
                            words,
                            request.channel,
                        ),
                    )
                    live.final(
                        request.channel,
                        request.sentenceId,
                        request.startMs,
                        request.endMs,
                        text,
                        stored.id,
                    )
                }
            }
            publish()
        }
        // Metrics are recorded after speakerLock is released, so they never hold up other results.
        measure(result, text)
    }

    private fun caption(result: DecodeResult) {
        val request = result.request
        // The pacer sees every caption decode time, even when captions are off or recording has
        // stopped.
        pacer.decoded(result.decodeMs)
        val channel = request.channel.name.lowercase(Locale.ROOT)
        measurements.record(MeasureStage.CAPTION_DECODE, result.decodeMs, "channel" to channel)
        if (state is RecordingState.Recording && captionsOn()) {
            val words = result.transcript.words.map { it.shifted(request.audioStartMs) }
            val caption = captionTexts.getOrPut(request.channel) { CaptionText() }
                .update(request.partStart, request.audioStartMs, words)
            live.caption(
                request.channel,
                request.sentenceId,
                request.startMs,
                request.endMs,
                caption.stable,
                caption.tail,
            )
            publish()
            // A blank caption is still published so the display updates, but it adds no lag or
            // first-caption sample.
            if (caption.isBlank()) return
            val nowMs = (clock.nanos() - originNanos) / 1_000_000L
            caption.newestEndMs?.let {
                measurements.record(MeasureStage.CAPTION_LAG, nowMs - it, "channel" to channel)
            }
            // First caption of a new part on this channel.
            if (firstCaptions[request.channel] != request.partStart) {
                firstCaptions[request.channel] = request.partStart
                measurements.record(MeasureStage.CAPTION_FIRST, nowMs - request.startMs, "channel" to channel)
            }
        }
    }

    private fun measure(result: DecodeResult, text: String) {
        val request = result.request
        val isFinal = request.kind == DecodeKind.FINAL
        val channel = request.channel.name.lowercase(Locale.ROOT)
        if (isFinal) {
            // Queue wait is recorded only for finals.
            measurements.record(MeasureStage.DECODE_WAIT, result.waitMs, "channel" to channel)
        }
        measurements.record(
            MeasureStage.DECODE,
            result.decodeMs,
            "channel" to channel,
            "kind" to request.kind.name.lowercase(Locale.ROOT),
        )
        if (state is RecordingState.Recording && text.isNotBlank()) {
            // Text latency is the elapsed session time minus the sentence end, e.g. 12_000 ms
            // elapsed with endMs 11_400 gives 600 ms.
            val latency = (clock.nanos() - originNanos) / 1_000_000L - request.endMs
            measurements.record(
                if (isFinal) MeasureStage.FINAL_TEXT else MeasureStage.PROVISIONAL_TEXT,
                latency,
                "channel" to channel,
                "wait_ms" to result.waitMs,
                "decode_ms" to result.decodeMs,
            )
        }
    }

}
