package com.dralevo.aparte.ui.designsystem.markdown

/** The lexical class of a token. */
enum class TokenKind {
    /**
     * Reordering these constants changes their ordinal values and their natural sort order.
     */
    KEYWORD,
    STRING,
    COMMENT,
    NUMBER,
    KEY,
}
