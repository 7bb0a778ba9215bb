package com.dralevo.aparte.ui.designsystem.markdown

// === inline ===============================================================================

/** Inline text split into plain text, styled spans and citation chips. */
data class Inline(val text: String, val spans: List<Span> = emptyList(), val citations: List<Int> = emptyList())
