package com.dralevo.aparte.ui.designsystem.markdown

/** Inline formatting carried by a span (bold / italic / strike / code / link). */
enum class SpanKind {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
     */
    BOLD,
    ITALIC,
    STRIKE,
    CODE,
    LINK,
}
