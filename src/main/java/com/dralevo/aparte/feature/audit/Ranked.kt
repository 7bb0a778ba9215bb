package com.dralevo.aparte.feature.audit

/** One labelled entry in a ranked breakdown with its [count]. */
data class Ranked(val label: String, val count: Int)
