package com.dralevo.aparte.core.common

import java.util.Locale

/**
 * The measured stages, each with an optional timing target.
 */
enum class MeasureStage(
    /** The numeric target, or null for a stage timed without one. */
    val target: MeasureTarget? = null,
) {
    /**
     * Targets are milliseconds. Stages without an argument have no target and are only timed.
     */
    STARTUP(MeasureTarget(p95Ms = 2_000)),
    MODELS_LOAD,
    RECORDING_START(MeasureTarget(p95Ms = 500)),
    CAPTURE_LAG(MeasureTarget(p95Ms = 200)),
    PROVISIONAL_TEXT,
    FINAL_TEXT(MeasureTarget(p50Ms = 1_000, p95Ms = 2_000)),
    DECODE_WAIT,
    DECODE,
    CAPTION_FIRST,
    /**
     * Only a p50 ceiling, so p95 is never checked here.
     */
    CAPTION_LAG(MeasureTarget(p50Ms = 1_000)),
    CAPTION_DECODE,
    SPEAKERS_DRAIN,
    RECLUSTER,
    SKILL_PROVIDER,
    SKILL_OVERHEAD(MeasureTarget(p95Ms = 200)),
    SKILL_FIRST_TEXT,
    SKILL_TOTAL,
    MEETING_OPEN(MeasureTarget(p95Ms = 300)),
    SEARCH(MeasureTarget(p95Ms = 100)),
    /**
     * The key names emitted events, so renaming a constant changes event names. Locale.ROOT keeps
     * it independent of device locale.
     */
    ;

    /** Stable key: `name` lowercased. */
    val key: String
        get() = name.lowercase(Locale.ROOT)
}
