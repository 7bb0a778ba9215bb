package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.assistant.SentFiles
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette

/** A question card: the question text behind its menu, then the files sent with it. */
@Composable
private fun QuestionBubble(card: AssistantCard, question: String) {
    UserBubble(
        content = {
            CardTextMenu(card) {
                QuestionText(card, question)
            }
        },
        files = {
            SentFiles(card.files)
        },
    )
}

/** A reply: spark header with its actions, its body, and a placeholder while it generates. */
@Composable
private fun ReplyCardView(
    card: AssistantCard,
    c: MacPalette,
    streaming: Boolean,
    actions: AssistantActions?,
    connected: Boolean,
) {
    ReplyFrame(
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphIcon(Glyph.SPARKLES, c.purple, size = 12.dp)
                // spacedBy also puts 2dp on each side of this spacer, so the icon sits 2 + 4 + 2 =
                // 8dp from the badge, while the buttons stay 2dp apart.
                Spacer(Modifier.width(4.dp))
                // The weight gives the badge all width left over, which pushes the buttons to the
                // row's end.
                Label(
                    AssistantStrings.badge(card.title, card.badge),
                    Mac.type.callout,
                    c.secondaryLabel,
                    Modifier.weight(1f),
                    1,
                )
                // While the reply streams, or when no actions are given, the header shows only the
                // icon and badge, with no buttons.
                if (!streaming && actions != null) {
                    // Only a finished reply can be copied.
                    if (card.status == AssistantStatus.DONE) {
                        CardButton(Glyph.COPY, AssistantStrings.COPY, ElementId.COPY_CARD) {
                            actions.copy(card.id)
                        }
                    }
                    // Regenerating needs a connection.
                    if (connected && card.regenerable) {
                        CardButton(Glyph.REFRESH, AssistantStrings.REGENERATE, ElementId.REGENERATE_CARD) {
                            actions.regenerate(card.id)
                        }
                    }
                    // Delete is offered whenever the header shows actions, whatever the card's
                    // status or the connection.
                    CardButton(Glyph.TRASH, AssistantStrings.DELETE, ElementId.DELETE_CARD) {
                        actions.delete(card.id)
                    }
                }
            }
            // Without a question card above, the reply shows the sent files itself.
            if (card.question == null) {
                // Start alignment keeps these files on the reply's side.
                SentFiles(card.files, alignment = Alignment.Start)
            }
        },
        body = {
            ReplyBody(card, streaming)
        },
        placeholder = {
            Label(AssistantStrings.GENERATING, Mac.type.body, c.secondaryLabel)
        },
    )
}
