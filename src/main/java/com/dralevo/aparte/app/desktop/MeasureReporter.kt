package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.MeasureEvent
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.session.RecorderControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The developer measurement channel: stdout lines in one stable grep-able layout that a person
 * or a test harness can parse:
 *
 *   om-measure<TAB><kind><TAB><key>=<value>...
 *
 * Every key and value is printable ASCII without spaces or '='.
 *
 * A header line opens the output. After it come two kinds of line. Status lines carry the
 * rolling latency summaries, queue pressure and process counters. Event lines announce
 * exceptional moments as they happen, with the relative timestamp and full detail.
 *
 * Duration math goes through [Measurements]' clock, sampling through [ProcessProbe], and the
 * cadence through [scope].
 */
class MeasureReporter(
    private val measurements: Measurements,
    private val recorder: RecorderControl,
    private val probe: ProcessProbe,
    private val scope: CoroutineScope,
    private val wallClock: WallClock,
    private val pid: Long = ProcessHandle.current().pid(),
    private val everyMs: Long = EVERY_MS,
    private val out: (String) -> Unit = ::printNow,
) {
    /**
     * Taken at construction, not in start(), so uptime_s counts from here; integer division makes
     * 1.9 s report as 1.
     */
    private val started = measurements.now()
    private val cpu = CpuMeter()

    /** The periodic status loop plus the instant event feed; cancel to stop measuring. */
    fun start(): Job {
        // Written synchronously before anything is launched, so the header always comes before
        // every status and event line.
        out(line(HEADER, "pid" to pid, "version" to "1.0.2", "every_ms" to everyMs))
        return scope.launch {
            // A child of the outer job, so cancelling the returned Job also stops the event feed;
            // events print as they arrive, apart from the status cadence.
            launch {
                measurements.events.collect { out(event(it)) }
            }
            // The first status line goes out at once, then one every everyMs; the cancellable
            // delay also ends the loop on cancel.
            while (isActive) {
                out(status())
                delay(everyMs)
            }
        }
    }

    /** One status line from a fresh measurements snapshot and process sample. */
    fun status(): String {
        // Each snapshot is read once, so all fields of one line come from the same reads.
        val state = recorder.snapshot.value
        val perf = measurements.snapshot.value
        val final = perf.summaries[MeasureStage.FINAL_TEXT]
        val sample = probe.sample()
        val queue = perf.queue
        return line(
            STATUS,
            "wall_ms" to wallClock.epochMillis(),
            "uptime_s" to (measurements.now() - started) / NANOS_PER_SECOND,
            "state" to state.state::class.simpleName.orEmpty().lowercase(),
            "elapsed_ms" to state.elapsedMs,
            // Queue pressure.
            "pending_finals" to queue.pendingFinals,
            "pending_provisionals" to queue.pendingProvisionals,
            "oldest_wait_ms" to queue.oldestFinalWaitMs,
            "delayed" to queue.delayed.flag(),
            "peak_finals" to queue.peakFinals,
            "peak_wait_ms" to queue.peakWaitMs,
            // Set once the queue was ever delayed, unlike the instantaneous flag above.
            "ever_delayed" to queue.everDelayed.flag(),
            // The latency distribution so far.
            "final_n" to (final?.count ?: 0L),
            "final_p50" to final?.p50Ms,
            "final_p95" to final?.p95Ms,
            "final_max" to final?.maxMs,
            "provisional_p50" to perf.summaries[MeasureStage.PROVISIONAL_TEXT]?.p50Ms,
            "decode_p95" to perf.summaries[MeasureStage.DECODE]?.p95Ms,
            // The machine: footprint (left out where the probe can't report it), heap and CPU.
            "footprint_mb" to sample.footprintBytes?.mb(),
            "peak_mb" to sample.peakFootprintBytes?.mb(),
            "heap_mb" to sample.heapUsedBytes.mb(),
            "cpu_pct" to cpu.percent(sample.cpuNanos, measurements.now()),
            "speakers" to state.speakers.size,
            // Capture integrity.
            "capture_lag_p95" to perf.summaries[MeasureStage.CAPTURE_LAG]?.p95Ms,
            // One group of fields per capture channel, sorted by channel name.
            *perf.capture.entries.sortedBy { it.key }.flatMap { (channel, load) ->
                listOf(
                    "${channel}_lag_ms" to load.lagMs,
                    "${channel}_peak_lag_ms" to load.peakLagMs,
                    "${channel}_silence_ms" to load.silenceMs,
                    "${channel}_rewinds" to load.rewinds,
                    "${channel}_dropped_ms" to load.droppedMs,
                )
            }.toTypedArray(),
        )
    }

    /** One instant-event line: the moment that matters, with its full detail. */
    fun event(event: MeasureEvent): String = line(
        "$EVENT\t${ascii(event.name)}",
        *(listOf<Pair<String, Any?>>("wall_ms" to wallClock.epochMillis(), "ms" to event.ms) + event.detail.toList()).toTypedArray(),
    )

    /**
     * Null fields are dropped whole, so a missing key means no value; before any final text,
     * final_n reads 0 while final_p50 is absent. The kind itself is not passed through ascii here.
     */
    private fun line(kind: String, vararg fields: Pair<String, Any?>): String = buildString {
        append(PREFIX).append('\t').append(kind)
        fields.filter { it.second != null }.forEach { (key, value) ->
            append('\t').append(ascii(key)).append('=').append(ascii(value.toString()))
        }
        // The newline ends the row, since printNow uses print rather than println.
        append('\n')
    }

    // Keeps every key and value printable ASCII: control characters would let one value fake
    // another field or row, and '=' would split a key from its value.
    private fun ascii(text: String): String = text.map { if (it in '!'..'~' && it != '=') it else '_' }.joinToString("")

    /**
     * Booleans become 1 or 0 so every value stays numeric for parsers.
     */
    private fun Boolean.flag(): Int = if (this) 1 else 0

    /**
     * Whole mebibytes, truncated: 1_572_864 bytes (1.5 MiB) reports 1.
     */
    private fun Long.mb(): Long = this / 1_048_576

    companion object {
        const val PREFIX = "om-measure"
        const val HEADER = "header"
        const val STATUS = "status"
        const val EVENT = "event"
        const val EVERY_MS = 10_000L
        private const val NANOS_PER_SECOND = 1_000_000_000L
    }
}
