package com.dralevo.aparte.feature.meeting

/** A next step drawn from a meeting; [owner] and [due] may be null. */
data class NextStep(val task: String, val owner: String?, val due: String?, val evidence: List<Int>)
