package com.dralevo.aparte.core.diarization

/** A labeled span on the call timeline: who was speaking, from start to end.
 *  [label] is a cluster id. */
data class LabeledRange(val startMs: Long, val endMs: Long, val label: Int)
