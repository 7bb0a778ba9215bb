package com.dralevo.aparte.core.common

/**
 * Current measurement state.
 *
 *  - [summaries]: a [StageSummary] per stage that has recorded at least one sample.
 *  - [queue]: the queue's current state, peaks and delay latch (see [QueueLoad]).
 */
class MeasureSnapshot(
    val summaries: Map<MeasureStage, StageSummary>,
    val queue: QueueLoad,
    /** The bounded per-stage sample windows backing [summaries] — see [SampleWindow]. */
    internal val windows: Map<MeasureStage, SampleWindow>,
    /** Live capture state per channel — see [CaptureLoad]. */
    val capture: Map<String, CaptureLoad> = emptyMap(),
)
