package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.stt.TranscriptionEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Pending-sentence queue feeding the ASR worker.
 *
 * Policy:
 * - **Finals** are kept in order and decoded first.
 * - A **final** supersedes queued provisionals of the same channel up to its
 *   `sentenceId` and clears all queued captions.
 * - **Provisionals**: bounded ([PipelineSettings.maxPendingProvisional]);
 *   overflow drops the *oldest* provisional, never a final.
 * - **Captions** are lowest-priority: at most one per channel is queued, none
 *   is accepted while finals are pending, and channels take turns.
 *
 * The worker is a single coroutine, so at most one decode is ever in flight.
 *
 * A decode failure clears the queue and reports through [onFailure]: this is
 * the abnormal path, and silently continuing would lose sentences quietly.
 * The failed request is not re-queued.
 */
internal class DecodeQueue(
    private val scope: CoroutineScope,
    private val engine: suspend () -> TranscriptionEngine,
    private val dispatcher: CoroutineDispatcher,
    private val clock: MonotonicClock,
    private val settings: PipelineSettings,
    private val onResult: suspend (DecodeResult) -> Unit,
    private val onFailure: suspend (Throwable) -> Unit,
) {
    private val mutex = Mutex()
    private val finals = ArrayDeque<Queued>()
    private val provisionals = ArrayDeque<Queued>()
    private val captions = ArrayDeque<Queued>()
    private var lastCaption: SourceKind? = null
    private var source: TranscriptionEngine? = null
    private var meeting: TranscriptionEngine? = null

    /**
     * Conflated, so several submits during one decode collapse into one wake-up; the inner loop
     * drains every queue, so no request is missed.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)
    private val idle = MutableStateFlow(true)

    private val _status = MutableStateFlow(QueueStatus())
    val status: StateFlow<QueueStatus> = _status.asStateFlow()

    private var worker: Job? = null

    fun start() {
        if (worker != null) return
        worker = scope.launch { run() }
    }

    /** Enqueue one sentence's decode request and wake the worker. */
    suspend fun submit(request: DecodeRequest) {
        mutex.withLock {
            val queued = Queued(request, clock.nanos())
            when (request.kind) {
                DecodeKind.FINAL -> {
                    // Only same-channel provisionals up to this id go: with queued ids 3, 4, 5 and
                    // a final of 4, only 5 stays.
                    provisionals.removeAll {
                        it.request.channel == request.channel &&
                            it.request.sentenceId <= request.sentenceId
                    }
                    captions.clear()
                    finals.addLast(queued)
                }
                DecodeKind.PROVISIONAL -> {
                    // With a limit of 2 and [p1, p2] queued, p3 leaves [p2, p3]. The limit must be
                    // at least 1, or removeFirst throws on the empty deque.
                    if (provisionals.size >= settings.maxPendingProvisional) {
                        provisionals.removeFirst()
                    }
                    provisionals.addLast(queued)
                }
                DecodeKind.CAPTION -> {
                    // A caption submitted while finals wait is dropped, with no status change and
                    // no wake-up.
                    if (finals.isNotEmpty()) return
                    captions.removeAll { it.request.channel == request.channel }
                    captions.addLast(queued)
                }
            }
            // Cleared before the signal is sent, so awaitIdle() called right after submit waits
            // for this request.
            idle.value = false
            publish()
        }
        signal.trySend(Unit)
    }

    /** Republishes the status so the age of the oldest final is current. */
    suspend fun refresh() {
        mutex.withLock { publish() }
    }

    /** Suspends until the queue is idle. */
    suspend fun awaitIdle() {
        idle.first { it }
    }

    /** Stops the worker. */
    fun close() {
        worker?.cancel()
        worker = null
    }

    private suspend fun run() {
        while (true) {
            signal.receive()
            while (true) {
                // Finals first, then provisionals, then captions.
                val next = mutex.withLock {
                    finals.removeFirstOrNull()
                        ?: provisionals.removeFirstOrNull()
                        ?: nextCaption()
                } ?: break

                // Returning ends run(), but worker stays set, so start() does not relaunch it.
                if (!decode(next)) return
                mutex.withLock { publish() }
            }
            mutex.withLock {
                // Idle is set only if all three queues are still empty, since a submit may land
                // between the drain's last check and this lock.
                if (finals.isEmpty() && provisionals.isEmpty() && captions.isEmpty()) {
                    idle.value = true
                }
                publish()
            }
        }
    }

    /** @return false when the queue was aborted and the worker must stop. */
    private suspend fun decode(item: Queued): Boolean {
        val result = try {
            val ready = forMeeting(engine())
            val started = clock.nanos()
            val transcript = withContext(dispatcher) { ready.transcribe(item.request.samples) }
            val done = clock.nanos()
            DecodeResult(
                request = item.request,
                transcript = transcript,
                waitMs = (started - item.queuedNanos) / MILLI,
                decodeMs = (done - started) / MILLI,
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so that close() or scope cancellation neither clears the
            // queue nor reaches onFailure.
            if (e is CancellationException) throw e
            mutex.withLock {
                finals.clear()
                provisionals.clear()
                captions.clear()
                idle.value = true
                publish()
            }
            onFailure(e)
            return false
        }
        onResult(result)
        return true
    }

    /** Caches the meeting variant of the engine until the engine instance changes. */
    private fun forMeeting(next: TranscriptionEngine): TranscriptionEngine {
        // Identity check: the meeting variant is rebuilt only for a new engine instance.
        if (next !== source) {
            source = next
            meeting = next.forMeeting()
        }
        // Falls back to the plain engine when forMeeting() gives null.
        return meeting ?: next
    }

    private fun nextCaption(): Queued? {
        // Prefers a channel other than the one served last, falling back to the oldest caption.
        val pick = captions.firstOrNull { it.request.channel != lastCaption }
            ?: captions.firstOrNull()
            ?: return null
        captions.remove(pick)
        lastCaption = pick.request.channel
        return pick
    }

    private fun publish() {
        val now = clock.nanos()
        // A final queued 2,500,000,000 ns ago gives 2500 ms; 0 when none is queued.
        val oldest = finals.firstOrNull()?.let { (now - it.queuedNanos) / MILLI } ?: 0L
        _status.value = QueueStatus(
            pendingFinals = finals.size,
            pendingProvisionals = provisionals.size,
            oldestFinalWaitMs = oldest,
            delayed = oldest > settings.delayWarningMs,
        )
    }

    private class Queued(val request: DecodeRequest, val queuedNanos: Long)

    private companion object {
        const val MILLI = 1_000_000L
    }
}
