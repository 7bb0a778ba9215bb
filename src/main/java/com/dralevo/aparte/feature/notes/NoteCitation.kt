package com.dralevo.aparte.feature.notes

/** A labelled quote taken from a found source. */
data class NoteCitation(val label: String, val quote: String, val source: FoundSource)
