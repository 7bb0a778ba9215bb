/*
 * Stage latency summary from SampleWindow: count and max span all samples, percentiles only the
 * window.
 */
package com.dralevo.aparte.core.common

data class StageSummary(
    val count: Long,
    val lastMs: Long,
    val p50Ms: Long,
    val p95Ms: Long,
    val maxMs: Long,
)
