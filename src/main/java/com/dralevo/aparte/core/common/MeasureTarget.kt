package com.dralevo.aparte.core.common

/** The p50/p95 ceilings per stage; null = no ceiling. */
data class MeasureTarget(val p50Ms: Long? = null, val p95Ms: Long? = null) {
    /** Whether an observed summary sits within every set ceiling. */
    fun met(summary: StageSummary): Boolean =
        (p50Ms == null || summary.p50Ms <= p50Ms) && (p95Ms == null || summary.p95Ms <= p95Ms)
}
