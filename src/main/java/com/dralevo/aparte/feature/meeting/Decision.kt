package com.dralevo.aparte.feature.meeting

/**
 * A decision taken in the meeting. [evidence] holds the indices of the turns it came from.
 */
data class Decision(val text: String, val evidence: List<Int>)
