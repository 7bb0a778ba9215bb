/*
 * Renders a scrollable desktop Compose pane that shows timing and load figures from a Measurements
 * source and a ProcessProbe. State flows in three ways: the snapshot flow is collected as Compose
 * state, one LaunchedEffect polls the probe every refreshMs and turns CPU nanoseconds into a
 * percentage through CpuMeter, and another collects the events flow into a bounded list. The stage
 * table is a header row plus one StageLine per MeasureStage, all built from StageRow and Cell with
 * shared column weights. The process, queue, capture and event sections below it are single-line
 * Labels.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.common.MeasureEvent
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.ProcessSample
import com.dralevo.aparte.core.common.StageSummary
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.SectionHeader

import kotlinx.coroutines.delay

/** Number of recent events kept in the pane. */
private const val EVENT_ROWS = 10

/** Per-column weights of the stage table. */
private const val STAGE_WEIGHT = 3f   // stage name
/**
 * The header row and every StageLine pass these same weights, so each column gets the same share
 * of the row width in every row and the columns line up.
 */
private const val VALUE_WEIGHT = 1f   // last / p50 / p95 / max
private const val TARGET_WEIGHT = 2.2f // the stage target
private const val COUNT_WEIGHT = 0.6f  // n

/**
 * The Measurements tab: per-stage timings against their targets, the periodic
 * [ProcessSample] with a CPU rate tracked between samples, the queue, the capture load
 * per channel and the most recent events. Text comes from the [MeasurementsStrings]
 * formatters. A percentile over its target is colored red, and additionally marked in
 * text when the user asked to differentiate without color.
 */
@Composable
fun MeasurementsPane(
    measurements: Measurements,
    probe: ProcessProbe,
    refreshMs: Long = 1_000,
) {
    // Each emission of the snapshot flow recomposes the pane, and the stage table, queue and
    // capture sections all read from this one value.
    val snapshot by measurements.snapshot.collectAsState()

    // Both stay null until the first poll finishes, so MeasurementsStrings.process first receives
    // nulls.
    var sample by remember { mutableStateOf<ProcessSample?>(null) }
    var cpu by remember { mutableStateOf<Int?>(null) }
    val events = remember { mutableStateListOf<MeasureEvent>() }

    // The periodic process sample; the CPU rate is tracked by CpuMeter across consecutive
    // samples, keeping the last rate while none is available. The meter is built inside the launch.
    LaunchedEffect(probe) {
        // LaunchedEffect restarts when probe changes, so a new probe starts with a fresh meter
        // that has no earlier reading.
        val meter = CpuMeter()
        while (true) {
            val s = probe.sample()
            cpu = meter.percent(s.cpuNanos, measurements.now()) ?: cpu
            sample = s
            // The sample is published before the wait, so the first reading appears at once;
            // cancelling the effect ends the loop at this suspension point.
            delay(refreshMs)
        }
    }

    // The recent-events tail, newest first, bounded.
    LaunchedEffect(measurements) {
        measurements.events.collect { event ->
            events.add(0, event)
            // With 10 rows shown, the eleventh event is inserted at index 0, size becomes 11, and
            // removeRange(10, 11) drops the oldest entry at the end.
            if (events.size > EVENT_ROWS) events.removeRange(EVENT_ROWS, events.size)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Mac.colors.windowBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("measurements"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // ── Stage book ──
        StageRow(header = true) {
            Cell(MeasurementsStrings.STAGE, STAGE_WEIGHT, header = true, start = true)
            listOf(MeasurementsStrings.LAST, MeasurementsStrings.MEDIAN, MeasurementsStrings.P95, MeasurementsStrings.MAX).forEach {
                Cell(it, VALUE_WEIGHT, header = true, start = false)
            }
            Cell(MeasurementsStrings.TARGET, TARGET_WEIGHT, header = true, start = false)
            Cell(MeasurementsStrings.COUNT, COUNT_WEIGHT, header = true, start = false)
        }
        HorizontalDivider()
        // Every stage gets a row, even one with no summary yet, which then shows dashes.
        MeasureStage.entries.forEach { stage -> StageLine(stage, snapshot.summaries[stage]) }

        SectionHeader(MeasurementsStrings.PROCESS)
        Label(
            text = MeasurementsStrings.process(sample, cpu),
            style = Mac.type.callout,
            modifier = Modifier.padding(start = 8.dp),
        )

        SectionHeader(MeasurementsStrings.QUEUE)
        Label(
            text = MeasurementsStrings.queue(snapshot.queue),
            style = Mac.type.callout,
            modifier = Modifier.padding(start = 8.dp),
        )

        SectionHeader(MeasurementsStrings.CAPTURE)
        // When no channel has reported, a dash placeholder is shown instead of an empty section.
        if (snapshot.capture.isEmpty()) {
            Label("—", Mac.type.callout, Mac.colors.secondaryLabel, Modifier.padding(start = 8.dp))
        }
        // Channels are listed in descending key order, and each label gets a per-channel test tag.
        snapshot.capture.entries.sortedByDescending { it.key }.forEach { (channel, load) ->
            Label(
                text = MeasurementsStrings.capture(channel, load),
                style = Mac.type.callout,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .testTag(MeasurementsTags.capture(channel)),
            )
        }

        SectionHeader(MeasurementsStrings.EVENTS)
        // The list stays empty until the first event arrives, so a dash is shown until then.
        if (events.isEmpty()) {
            Label("—", Mac.type.callout, Mac.colors.secondaryLabel, Modifier.padding(start = 8.dp))
        }
        events.forEach { event ->
            Label(
                text = MeasurementsStrings.event(event),
                style = Mac.type.callout,
                color = Mac.colors.secondaryLabel,
                modifier = Modifier.padding(start = 8.dp),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun StageLine(stage: MeasureStage, summary: StageSummary?) {
    // A null target, or a target with no value for a percentile, means that percentile is never
    // flagged.
    val target = stage.target
    // Resolved once for both percentiles: a miss colors its number red, and is also
    // marked in text when the user asked to differentiate without color.
    val red = Mac.colors.red
    val differentiate = Mac.accessibility.differentiateWithoutColor
    StageRow(modifier = Modifier.testTag(MeasurementsTags.row(stage))) {
        Cell(MeasurementsStrings.label(stage), STAGE_WEIGHT, start = true)
        // Without a summary, every numeric cell falls back to a dash.
        Cell(summary?.let { MeasurementsStrings.ms(it.lastMs) } ?: "—", VALUE_WEIGHT, start = false)
        val overP50 = target?.p50Ms
        val overP95 = target?.p95Ms
        // The comparison is strict: with a p50 target of 16 ms, a p50 of 16 ms is not over, while
        // 17 ms is.
        val over50 = summary != null && overP50 != null && summary.p50Ms > overP50
        val over95 = summary != null && overP95 != null && summary.p95Ms > overP95
        // Red depends only on the miss, but the text marker is requested only when the miss and
        // the differentiate setting are both true.
        Cell(
            text = (summary?.let { MeasurementsStrings.ms(it.p50Ms) } ?: "—").let { MeasurementsStrings.over(it, over50 && differentiate) },
            weight = VALUE_WEIGHT,
            start = false,
            color = if (over50) red else null,
        )
        Cell(
            text = (summary?.let { MeasurementsStrings.ms(it.p95Ms) } ?: "—").let { MeasurementsStrings.over(it, over95 && differentiate) },
            weight = VALUE_WEIGHT,
            start = false,
            color = if (over95) red else null,
        )
        // The worst case is never colored.
        Cell(summary?.let { MeasurementsStrings.ms(it.maxMs) } ?: "—", VALUE_WEIGHT, start = false)
        // The target column is formatted even when there is no summary, so targets are visible
        // before any timing is recorded.
        Cell(MeasurementsStrings.target(target), TARGET_WEIGHT, start = false)
        Cell(summary?.let { "${it.count}" } ?: "—", COUNT_WEIGHT, start = false)
    }
}

@Composable
private fun StageRow(
    modifier: Modifier = Modifier,
    header: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Header rows get 2 dp of vertical padding and data rows 1 dp, and cells are spaced 8 dp
    // apart.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = if (header) 2.dp else 1.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

@Composable
private fun RowScope.Cell(
    text: String,
    weight: Float,
    header: Boolean = false,
    start: Boolean = false,
    color: Color? = null,
) {
    // Headers use the subheadline style and data uses callout. Only the stage-name column is
    // start-aligned, and the rest are end-aligned so the numbers line up on the right.
    val base = if (header) Mac.type.subheadline else Mac.type.callout
    // A null color falls back to secondaryLabel for headers and label for data. The weight comes
    // from RowScope, and single-line text keeps every row one line high.
    Label(
        text = text,
        style = base.copy(textAlign = if (start) TextAlign.Start else TextAlign.End),
        color = color ?: if (header) Mac.colors.secondaryLabel else Mac.colors.label,
        modifier = Modifier.weight(weight),
        maxLines = 1,
    )
}
