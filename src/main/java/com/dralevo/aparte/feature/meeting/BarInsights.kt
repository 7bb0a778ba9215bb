/*
 * Insight state for the bar: automatic and paused flags plus used and limit counts, all defaulting
 * to false or zero.
 */
package com.dralevo.aparte.feature.meeting

data class BarInsights(
    val automatic: Boolean = false,
    val paused: Boolean = false,
    val used: Int = 0,
    val limit: Int = 0,
)
