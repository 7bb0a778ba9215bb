package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ReplyCard
import com.dralevo.aparte.ui.designsystem.UserBubble

private val ComposerInset = 20.dp

/**
 * One assistant turn. INSIGHT cards render as insight cards, and cards without a question render as the bare
 * reply card. Otherwise the question bubble and the answer sit right-aligned beside the avatar, and the reply
 * card below aligns under the text column.
 */
@Composable
fun AssistantCardView(card: AssistantCard, actions: AssistantActions?, connected: Boolean = true) {
    // This check comes before the question check, so an INSIGHT card that has a question still
    // renders as an insight card.
    if (card.render == SkillRender.INSIGHT) {
        InsightCardView(card, actions, connected)
        return
    }
    val question = card.question
    if (question == null) {
        ReplyCardView(card, actions, connected)
        return
    }
    val written = WrittenTime.describe(card.anchorMs)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ── User bubble ──
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(avatarGap, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 gives this column all the width the avatar leaves, which keeps the avatar
            // pinned to the end.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                UserBubble(Modifier.testTag("assistant-asked").semantics { assistantCardSemantics(written, this) }) {
                    assistantBubbleContent(card, question, this)
                }
                // Only the bubble stays selectable; the answer is excluded, like the avatar.
                DisableSelection { assistantAnswerContent(card) }
            }
            // Avatar, excluded from selection.
            DisableSelection { assistantAvatar() }
        }
        // ── Skill card, aligned under the answer's text column ──
        Box(Modifier.padding(end = avatarSize + avatarGap), contentAlignment = Alignment.TopStart) {
            // The end padding equals the avatar width plus its gap, so the card's right edge lines
            // up with the text column above and never runs under the avatar.
            ReplyCardView(card, actions, connected)
        }
    }
}

@Composable
private fun ReplyCardView(card: AssistantCard, actions: AssistantActions?, connected: Boolean) {
    val c = Mac.colors
    ReplyCard(Modifier.testTag("assistant-card")) {
        replyCardContent(card, actions, c, connected, this)
    }
}
