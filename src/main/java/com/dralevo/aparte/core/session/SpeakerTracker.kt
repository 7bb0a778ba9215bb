package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.DiarizationSettings
import com.dralevo.aparte.core.diarization.LabeledRange
import com.dralevo.aparte.core.diarization.LiveSpeakers
import com.dralevo.aparte.core.diarization.SpeakerClusterer
import com.dralevo.aparte.core.diarization.SpeakerEmbedder
import com.dralevo.aparte.core.diarization.SpeakerPiece
import com.dralevo.aparte.core.diarization.SpeechSpan
import com.dralevo.aparte.core.diarization.Vectors
import com.dralevo.aparte.core.diarization.Window
import com.dralevo.aparte.core.diarization.Windowing
import com.dralevo.aparte.core.diarization.WordSpeakerCut
import com.dralevo.aparte.core.model.TimedWord
import com.dralevo.aparte.core.vad.SpeechSegment
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Live speaker labelling for a recording.
 *
 * [submit] slices each finalized utterance into overlapping windows and hands
 * them to a single worker that embeds each one, completing a
 * [CompletableDeferred] per sentence. [pieces] then joins those labels to the
 * sentence's own word timings, cutting it into per-speaker pieces.
 *
 * A missing or failing embedder leaves [enabled] false and every sentence's
 * labels empty.
 */
class SpeakerTracker(
    private val scope: CoroutineScope,
    private val embedder: suspend () -> SpeakerEmbedder?,
    private val dispatcher: CoroutineDispatcher,
    private val settings: DiarizationSettings = DiarizationSettings(),
) {
    private class Request(
        val segment: SpeechSegment,
        val windows: List<Window>,
        val ranges: List<LongRange>,
        val done: CompletableDeferred<List<LabeledRange>>,
    )

    /**
     * Unbounded, so trySend fails only once the channel is closed.
     */
    private val jobs = Channel<Request>(Channel.UNLIMITED)

    // Finalized sentences awaiting their labels, keyed by sentence start sample.
    // Entries leave the map in take() when the committer joins.
    private val spans = AtomicReference(mapOf<Long, CompletableDeferred<List<LabeledRange>>>())

    private val mutex = Mutex()

    // Online clustering state; every access holds [mutex].
    private val live = LiveSpeakers(settings)

    // One range per embedded window, in the same order as live.embeddings.
    private val windowRanges = ArrayList<LongRange>()

    private var worker: Job? = null

    /**
     * Written by the worker and read from other threads; it stays true until the embedder has
     * resolved.
     */
    @Volatile
    private var available = true

    /** Whether the embedder loaded. */
    val enabled: Boolean get() = available

    fun start() {
        // A second call keeps the running worker.
        if (worker != null) return
        worker = scope.launch { run() }
    }

    /** Queues a finalized sentence's windows for embedding; its labels are
     *  keyed by the segment's start sample. */
    fun submit(segment: SpeechSegment, toMs: (Long) -> Long) {
        val windows = Windowing.split(
            0, SpeechSpan(segment.startSample, segment.endSample), settings,
        )
        val ranges = windows.map { toMs(it.regionStart)..toMs(it.regionEnd) }
        val done = CompletableDeferred<List<LabeledRange>>()
        // Registered before the send so that pieces and drain can find the sentence while it is
        // still queued.
        update { it + (segment.startSample to done) }
        jobs.trySend(Request(segment, windows, ranges, done))
    }

    /**
     * The committed sentence's words cut into per-speaker pieces, using the
     * labels of each of its spans.
     */
    suspend fun pieces(sentenceSpans: List<LongRange>, words: List<TimedWord>): List<SpeakerPiece> {
        val ranges = sentenceSpans.flatMap { span -> take(span.first)?.await().orEmpty() }
        return WordSpeakerCut.cut(words, ranges, settings)
    }

    /** The speaker ids currently visible. */
    suspend fun visible(): Set<Int> = mutex.withLock { live.visible() }

    /**
     * A piece's voice: the mean embedding of the windows whose midpoint falls
     * inside [spans].
     */
    suspend fun voice(spans: List<LongRange>): FloatArray? = voiceOf(listOf(VoiceSpans(spans)))?.vector

    /**
     * The voice across [parts]: the mean embedding of every window whose
     * midpoint lies in one of a part's spans, skipping windows that disagree
     * with that part's anchor. The returned speech time totals the chosen
     * windows' durations.
     */
    suspend fun voiceOf(parts: List<VoiceSpans>): SpeakerVoice? = mutex.withLock {
        val chosen = ArrayList<FloatArray>()
        var speechMs = 0L
        live.embeddings.forEachIndexed { i, embedding ->
            val range = windowRanges[i]
            val middle = (range.first + range.last) / 2
            // The first part with a span holding the window's midpoint claims it.
            val mine = parts.firstOrNull { part -> part.spans.any { middle in it } }
                ?: return@forEachIndexed
            // An anchor whose length differs from the embedding is ignored.
            val anchor = mine.anchor?.takeIf { it.size == embedding.size }
            // A window too far from the part's anchor is left out.
            if (anchor != null && Vectors.cosine(embedding, anchor) < 0.5f) return@forEachIndexed
            chosen.add(embedding)
            speechMs += range.last - range.first
        }
        if (chosen.isEmpty()) null else SpeakerVoice(Vectors.mean(chosen), speechMs)
    }

    /** Waits until every pending sentence has its labels. */
    suspend fun drain() {
        // Awaits a snapshot of the map; sentences submitted afterwards, or already taken by
        // pieces, are not waited on.
        spans.get().values.forEach { it.await() }
    }

    /**
     * Label ranges for every window seen so far, re-clustered on the full
     * evidence. [count] is passed on to [SpeakerClusterer].
     */
    suspend fun finalRanges(count: Int? = null): List<LabeledRange> = mutex.withLock {
        if (live.windows.isEmpty()) return emptyList()
        val windows = live.windows
        val vectors = live.embeddings
        val labels = live.labels
        // Copied under the lock before clustering runs on the dispatcher.
        val ranges = windowRanges.toList()
        withContext(dispatcher) {
            val final = SpeakerClusterer(settings).label(windows, vectors, labels, count)
            ranges.mapIndexed { i, r -> LabeledRange(r.first, r.last, final[i]) }.sortedBy { it.startMs }
        }
    }

    fun close() {
        worker?.cancel()
        worker = null
        jobs.close()
        // Release anyone still waiting.
        spans.get().values.forEach { it.complete(emptyList()) }
        generateSequence { jobs.tryReceive().getOrNull() }.forEach { it.done.complete(emptyList()) }
    }

    /**
     * The change may run more than once under contention, so it must be a pure function of the map
     * it is given.
     */
    private fun update(change: (Map<Long, CompletableDeferred<List<LabeledRange>>>) -> Map<Long, CompletableDeferred<List<LabeledRange>>>) {
        do {
            val before = spans.get()
        } while (!spans.compareAndSet(before, change(before)))
    }

    /**
     * Removes and returns the entry in one compare-and-set, so each sentence's deferred goes to
     * one caller only; null means no labels were queued for that start.
     */
    private fun take(start: Long): CompletableDeferred<List<LabeledRange>>? {
        var found: CompletableDeferred<List<LabeledRange>>
        do {
            val before = spans.get()
            found = before[start] ?: return null
        } while (!spans.compareAndSet(before, before - start))
        return found
    }

    private suspend fun run() {
        val model = runCatching { embedder() }.getOrNull()
        available = model != null
        for (job in jobs) {
            // Without a model every sentence still completes, with no labels, so waiters are never
            // stuck.
            val labels = if (model == null) {
                emptyList()
            } else try {
                val embedded = withContext(dispatcher) {
                    job.windows.indices.mapNotNull { i ->
                        val w = job.windows[i]
                        // Offsets are clamped into the segment's samples, and the end never falls
                        // below the start, so copyOfRange cannot throw.
                        val from = (w.start - job.segment.startSample).toInt()
                            .coerceIn(0, job.segment.samples.size)
                        val to = (w.end - job.segment.startSample).toInt()
                            .coerceIn(from, job.segment.samples.size)
                        model.embed(job.segment.samples.copyOfRange(from, to))?.let { i to it }
                    }
                }
                mutex.withLock {
                    // Windows whose embedding came back null were dropped; each pair keeps its
                    // original window index so ranges and windows still line up.
                    val assigned = live.add(embedded.map { job.windows[it.first] }, embedded.map { it.second })
                    // Appended in the same order and under the same lock as live.add, keeping
                    // windowRanges[i] matched to live.embeddings[i].
                    windowRanges.addAll(embedded.map { job.ranges[it.first] })
                    embedded.mapIndexed { i, (win, _) ->
                        LabeledRange(job.ranges[win].first, job.ranges[win].last, assigned[i])
                    }
                }
            } catch (e: CancellationException) {
                job.done.complete(emptyList())
                throw e
            } catch (e: Exception) {
                emptyList<LabeledRange>()
            }
            job.done.complete(labels)
        }
    }
}
