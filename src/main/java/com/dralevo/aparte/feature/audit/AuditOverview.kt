package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditCategory

/**
 * Everything the overview shows, computed once and handed over whole.
 */
data class AuditOverview(
    val sends: Int = 0,
    val automatic: Int = 0,
    val hidden: Int = 0,
    val neutralized: Int = 0,
    val connections: Long = 0,
    val costMicros: Long = 0,
    val byFunction: List<Ranked> = emptyList(),
    val byModel: List<Ranked> = emptyList(),
    val bySetting: List<Ranked> = emptyList(),
    val hiddenByKind: List<Ranked> = emptyList(),
    val mostSent: List<Ranked> = emptyList(),
    val categories: Map<AuditCategory, Long> = emptyMap(),
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cachedTokens: Long = 0,
    val hiddenSends: Int = 0,
    val hosts: Int = 0,
    val failures: Int = 0,
    val blocked: Int = 0,
) {
    /** Sends that were not automatic. */
    val asked: Int get() = sends - automatic

    /**
     * Input plus output only; cachedTokens is left out of this sum. For example, 1,200 input and
     * 300 output tokens give 1,500, whatever the cached count is.
     */
    val tokens: Long get() = inputTokens + outputTokens

    /** The sum over all categories. */
    val total: Long get() = categories.values.sum()
}
