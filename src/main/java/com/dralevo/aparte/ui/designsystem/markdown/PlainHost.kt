package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** A host that hands links and copies to optional callbacks and draws no menu or chips. */
internal class PlainHost(
    private val onLink: ((String) -> Unit)?,
    private val onCopy: ((String) -> Unit)?,
) : MarkdownHost {
    override fun text(text: AnnotatedString) = text
    override fun openLink(url: String) { onLink?.invoke(url) }
    override fun copy(text: String) { onCopy?.invoke(text) }
    /**
     * Copy is offered only when a copy callback was given; otherwise copy() does nothing.
     */
    override val canCopy get() = onCopy != null

    /**
     * No menu, so the content is drawn as is.
     */
    @Composable override fun Menu(content: @Composable () -> Unit) = content()
    /**
     * Citation numbers are ignored and no chips appear.
     */
    @Composable override fun Chips(seqs: List<Int>) = Unit
}
