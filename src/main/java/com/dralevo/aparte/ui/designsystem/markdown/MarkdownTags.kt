/*
 * Holds constant test tags, each starting with "markdown-", that let UI tests find what the
 * markdown surface draws; parts like an alert's title or the code copy button get their own tags.
 */
package com.dralevo.aparte.ui.designsystem.markdown

/**
 * Test tags for the things the markdown surface draws.
 */
object MarkdownTags {
    const val HEADING = "markdown-heading"
    const val HEADING_RULE = "markdown-heading-rule"
    const val ITEM = "markdown-item"
    const val QUOTE = "markdown-quote"
    const val ALERT = "markdown-alert"
    const val ALERT_TITLE = "markdown-alert-title"
    const val RULE = "markdown-rule"
    const val TABLE = "markdown-table"
    const val CELL = "markdown-cell"
    const val CODE = "markdown-code"
    const val CODE_COPY = "markdown-code-copy"
}
