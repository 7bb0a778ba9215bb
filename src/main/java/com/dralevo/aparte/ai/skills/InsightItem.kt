package com.dralevo.aparte.ai.skills

/** One model-proposed insight; items with neither meeting nor knowledge are dropped by the parser. */
data class InsightItem(
    val title: String,
    val meeting: String?,
    val evidence: List<Int>,
    val knowledge: String?,
)
