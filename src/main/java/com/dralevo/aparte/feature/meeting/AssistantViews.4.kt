package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Selectable
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.secondaryClick
import com.dralevo.aparte.ui.designsystem.tracked

/**
 * Every card button shares the 24dp size and one test tag, so tests match them all together.
 */
@Composable
private fun CardButton(
    glyph: Glyph,
    description: String,
    element: ElementId,
    onClick: () -> Unit,
) = ToolbarButton(
    glyph = glyph,
    contentDescription = description,
    onClick = onClick,
    size = 24.dp,
    modifier = Modifier.testTag("assistant-action"),
    element = element,
)

/**
 * Keys the text by this card, through the same cardKey as the rich-text overload.
 */
fun AssistantCard.selectable(text: String): AnnotatedString =
    Selectable.text(SelectionText.cardKey(this), text)

/** Rich-text form of [selectable]. */
fun AssistantCard.selectable(text: AnnotatedString): AnnotatedString =
    Selectable.text(SelectionText.cardKey(this), text)

/** Wraps [content] in a right-click copy menu for the card's text. Without a
 *  [LocalConversationCopy] the content is shown with no menu. */
@Composable
fun CardTextMenu(card: AssistantCard, content: @Composable () -> Unit) {
    val copy = LocalConversationCopy.current
    if (copy == null) {
        content()
        return
    }
    val open = remember { mutableStateOf(false) }
    /** The text selected when the menu was opened. */
    val chosen = remember { mutableStateOf<String?>(null) }
    // Only a finished card gives its whole text; any other status leaves this null, and that null
    // goes to both clip and the menu.
    val whole = card.takeIf { it.status == AssistantStatus.DONE }?.let(CardText::plain)
    Box(
        Modifier.secondaryClick(
            tracked(ElementId.OPEN_CONTEXT_MENU) {
                // The selection is read when the menu opens, so later changes to it don't alter
                // the menu's items.
                chosen.value = CardText.clip(copy.selection(), whole)
                open.value = true
            },
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        ActionMenu(
            expanded = open.value,
            items = copy.copyMenu(
                chosen.value,
                AssistantStrings.COPY_ANSWER,
                whole,
                true,
            ),
            onDismiss = { open.value = false },
        )
    }
}
