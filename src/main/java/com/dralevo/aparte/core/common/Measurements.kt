package com.dralevo.aparte.core.common

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Collects stage timings and timeline events.
 *
 * Two channels:
 * - [snapshot]: per-stage [StageSummary] over a bounded window plus the queue's current/peak/delay-latch
 *   state and per-channel capture state.
 * - [events]: timeline facts, a SharedFlow with DROP_OLDEST backpressure so a slow collector never blocks.
 */
class Measurements(
    private val clock: MonotonicClock,
    /** Bounded summary window per stage. */
    private val window: Int = 1024,
    private val enabled: Boolean = true,
) {
    init {
        // Every stage's window is sized from this, so zero is rejected.
        require(window > 0)
    }

    companion object {
        /** Disabled instance that records nothing. */
        val NONE = Measurements(TimeSourceClock, window = 1, enabled = false)
    }

    /** Current reading of the monotonic nanosecond counter. */
    fun now(): Long = clock.nanos()

    private val _snapshot = MutableStateFlow(
        MeasureSnapshot(
            emptyMap(),
            QueueLoad(),
            emptyMap(),
        ),
    )
    val snapshot: StateFlow<MeasureSnapshot> = _snapshot.asStateFlow()

    /** 64 replayed events; when full, the oldest are dropped. */
    private val _events = MutableSharedFlow<MeasureEvent>(replay = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<MeasureEvent> = _events.asSharedFlow()

    /** Current summary for a stage, or null if it never recorded. */
    fun summary(stage: MeasureStage): StageSummary? = _snapshot.value.summaries[stage]

    /** Record an externally-timed duration; also emits a timeline event named after the stage's key. */
    fun record(stage: MeasureStage, ms: Long, vararg detail: Pair<String, Any?>) {
        // When disabled, neither a summary nor an event is produced. since still returns its
        // computed ms.
        if (!enabled) return
        emit(stage.key, add(stage, ms), *detail)
    }

    /** Add a duration to the summary without a timeline event. */
    fun sample(stage: MeasureStage, ms: Long) {
        if (enabled) add(stage, ms)
    }

    /**
     * Record elapsed ms since [startNanos] (from [now]); returns the recorded duration.
     */
    fun since(stage: MeasureStage, startNanos: Long, vararg detail: Pair<String, Any?>): Long {
        // Integer division truncates: 1_999_999 ns records 1 ms.
        val ms = (clock.nanos() - startNanos) / 1_000_000
        record(stage, ms, *detail)
        return ms
    }

    /** Emit a timeline-only event (no duration). */
    fun event(name: String, vararg detail: Pair<String, Any?>) {
        if (enabled) emit(name, null, *detail)
    }

    /**
     * Publish the queue's current state. Peaks (max count, max oldest wait) and [QueueLoad.everDelayed]
     * accumulate across calls.
     */
    fun queue(pendingFinals: Int, pendingProvisionals: Int, oldestFinalWaitMs: Long, delayed: Boolean) {
        if (!enabled) return
        // update may rerun this lambda on contention, so it must stay free of side effects.
        _snapshot.update { current ->
            val old = current.queue
            val next = QueueLoad(
                pendingFinals,
                pendingProvisionals,
                oldestFinalWaitMs,
                delayed,
                maxOf(old.peakFinals, pendingFinals),
                maxOf(old.peakWaitMs, oldestFinalWaitMs),
                old.everDelayed || delayed,
            )
            // Returning current itself avoids an emission. A new MeasureSnapshot would always
            // count as a new value.
            if (next == old) current else MeasureSnapshot(current.summaries, next, current.windows, current.capture)
        }
    }

    /**
     * Publish one channel's live capture state; an unchanged value leaves the snapshot as it is.
     */
    fun capture(channel: String, load: CaptureLoad) {
        if (!enabled) return
        _snapshot.update { current ->
            if (current.capture[channel] == load) {
                current
            } else {
                MeasureSnapshot(
                    current.summaries,
                    current.queue,
                    current.windows,
                    current.capture + (channel to load),
                )
            }
        }
    }

    private fun add(stage: MeasureStage, ms: Long): Long {
        // Negative durations clamp to 0, and the clamped value is what record's event carries.
        val v = ms.coerceAtLeast(0)
        _snapshot.update { current ->
            val win = (current.windows[stage] ?: SampleWindow.empty(window)).add(v)
            // Summary and window are replaced in one update so they cannot disagree.
            MeasureSnapshot(current.summaries + (stage to win.summary(v)), current.queue, current.windows + (stage to win), current.capture)
        }
        return v
    }

    /** Detail values are stringified; null-valued entries drop. */
    private fun emit(name: String, ms: Long?, vararg detail: Pair<String, Any?>) {
        // Null values are dropped rather than printed as "null". On duplicate keys the last pair
        // wins.
        val stringDetail = detail.filter { it.second != null }.associate { it.first to it.second.toString() }
        // tryEmit never suspends. With DROP_OLDEST it evicts the oldest replayed event once 64 are
        // buffered.
        _events.tryEmit(MeasureEvent(name, ms, stringDetail, atNanos = clock.nanos()))
    }
}
