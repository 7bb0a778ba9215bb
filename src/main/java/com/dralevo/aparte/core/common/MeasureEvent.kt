package com.dralevo.aparte.core.common

/**
 * One timeline fact. [ms] is `null` for a pure occurrence (no duration); present for a
 * stage completing. `detail` carries the structured fields as strings ready to print.
 */
data class MeasureEvent(
    val name: String,
    val ms: Long?,
    val detail: Map<String, String>,
    val atNanos: Long,
)
