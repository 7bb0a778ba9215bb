package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextSelection
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView

/** The request, the reply, and the rewrite outcome. The changed indicator, the problems that kept the edit from
 * applying, and an error in [entry.error] show beneath the reply. Every card carries a menu with Copy for the current
 * selection and Copy for the whole message. */
@Composable
private fun EntryCard(entry: ChatEntry, assist: AssistEditor, selection: TextSelection) {
        val c = Mac.palette
        // Each card keeps its own menu flag; dismissing the menu is the only path that clears it.
        var menu by remember { mutableStateOf(false) }
        ReplyCard(onMenu = { menu = true }) {
            // The header and footer sit outside text selection, so the selection Copy picks up
            // only the quoted request and the reply.
            DisableSelection { entryCardSelected(entry, c, assist) }
            Label(
                "“${entry.request}”",
                style = Mac.type.body,
                color = c.label,
                modifier = Modifier.accessibilityGroup(AssistStrings.request(entry.request)),
            )
            DisableSelection { entryCardFooter(entry) }
            // The placeholder shows only until either a reply or an error arrives; an error with
            // no reply leaves the reply area empty.
            if (entry.reply == null && entry.error == null) {
                Label(AssistStrings.GENERATING, style = Mac.type.body, color = c.secondaryLabel)
            } else {
                // A blank reply renders nothing rather than an empty markdown block.
                entry.reply?.takeIf { it.isNotBlank() }?.let { PlainMarkdownView(it, null, null) }
            }
            if (entry.changed) StatusText(StatusKind.SUCCESS, AssistStrings.CHANGED, style = Mac.type.caption)
            if (entry.problems.isNotEmpty()) {
                // The heading comes first, then one warning line per problem, in list order.
                StatusText(StatusKind.WARNING, AssistStrings.NOT_APPLIED, style = Mac.type.caption)
                entry.problems.forEach { StatusText(StatusKind.WARNING, it, style = Mac.type.caption) }
            }
            entry.error?.let { StatusText(StatusKind.ERROR, it, style = Mac.type.caption) }
            val menuOpen = menu
            // The selection Copy item is dropped while nothing is selected, leaving Copy for the
            // whole message as the only entry.
            val items = listOfNotNull(
                MenuItem(
                    AssistStrings.COPY,
                    testTag = ElementId.COPY_SELECTION,
                    icon = Glyph.COPY,
                    onClick = { assist.copySelection(selection.text()) },
                ).takeIf { !selection.isEmpty },
                MenuItem(
                    AssistStrings.COPY_MESSAGE,
                    testTag = ElementId.COPY_EDITOR_MESSAGE,
                    icon = Glyph.COPY,
                    onClick = { assist.copy(entry.id) },
                ),
            )
            ActionMenu(open = menuOpen, items = items, onDismiss = { menu = false })
        }
    }

/** The pushed page's scaffold: a title bar with a leading Cancel and the title, above the content. While [discarding]
 * is set, the discard sheet asks whether to drop the changes. [content] fills the page below the bar. */
@Composable
private fun EditorPage(
    title: String,
    discarding: Boolean,
    onCancel: () -> Unit,
    onKeep: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Col(modifier = modifier) {
        TitleBar(
            title = title,
            onCancel = onCancel,
        )
        HorizontalDivider(color = Mac.palette.separator)
        Col(weight = 1f, padding = Mac.space.md, content = content)
        // The sheet stays up for as long as the caller keeps [discarding] set; Keep and Discard
        // only report the choice.
        if (discarding) {
            TrackedSheet(ElementId.DISCARD_CHANGES) { DiscardSheet(onDiscard = onDiscard, onKeep = onKeep) }
        }
    }
}
