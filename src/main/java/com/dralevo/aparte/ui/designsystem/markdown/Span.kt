package com.dralevo.aparte.ui.designsystem.markdown

/** A styled range in the character space of the rendered string. */
data class Span(val kind: SpanKind, val start: Int, val end: Int, val url: String? = null)
