/*
 * Adapts an AssistantCard and its optional AssistantActions to the MarkdownHost contract. Text,
 * the selection menu and the citation chips are built from the card, while opening links and
 * copying go through the actions and do nothing when actions is null.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import com.dralevo.aparte.ui.designsystem.markdown.MarkdownHost

/**
 * 把 AssistantCard 接进 Markdown 渲染的宿主：文字选择 + 链接 + 复制 + 引用芯片。
 */
internal class CardHost(
    private val card: AssistantCard,
    private val actions: AssistantActions?,
) : MarkdownHost {
    /**
     * Copy is offered only when actions exist, since copy() has nowhere to send text without them.
     */
    override val canCopy: Boolean
        get() = actions != null

    override fun text(text: AnnotatedString): AnnotatedString = card.selectable(text)
    override fun openLink(url: String) {
        actions?.openLink(url)
    }

    override fun copy(text: String) {
        actions?.copyText(text)
    }

    @Composable
    override fun Menu(content: @Composable () -> Unit) = CardTextMenu(card, content)

    @Composable
    override fun Chips(seqs: List<Int>) = CiteChips(seqs, card, actions)
}
