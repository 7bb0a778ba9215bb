package com.dralevo.aparte.feature.notes

// A reply as shown: the visible text and its formulas.
data class ShownReply(val text: String, val formulas: List<String>)
