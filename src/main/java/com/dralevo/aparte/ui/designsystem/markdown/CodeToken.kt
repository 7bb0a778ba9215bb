package com.dralevo.aparte.ui.designsystem.markdown

/** One highlighted span — a slice of a fenced code block's [start, end) character range. */
data class CodeToken(val kind: TokenKind, val start: Int, val end: Int)
