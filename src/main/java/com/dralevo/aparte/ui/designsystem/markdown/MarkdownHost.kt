package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/**
 * Everything the reading surface needs the platform to provide.
 */
interface MarkdownHost {
    /** Lets the platform adjust the styled text before it is drawn. */
    fun text(text: AnnotatedString): AnnotatedString

    fun openLink(url: String)
    fun copy(text: String)

    /**
     * Tells the surface whether offering a copy action makes sense; copy may do nothing when this
     * is false.
     */
    val canCopy: Boolean

    /** Wraps the content in whatever menu the platform offers. */
    @Composable
    fun Menu(content: @Composable () -> Unit)

    /** Draws the citation chips for the given sequence numbers. */
    @Composable
    fun Chips(seqs: List<Int>)
}
