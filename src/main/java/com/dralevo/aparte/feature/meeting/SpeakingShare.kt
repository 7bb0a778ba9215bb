package com.dralevo.aparte.feature.meeting

/**
 * One bar in the speaking-share chart: [label], [ms] of speaking time, and [percent] of the total.
 */
data class SpeakingShare(val label: String, val ms: Long, val percent: Int)
