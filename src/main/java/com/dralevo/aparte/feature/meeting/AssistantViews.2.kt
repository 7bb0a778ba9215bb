package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.InsightParse
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

@Composable
private fun InsightCardView(
    card: AssistantCard,
    actions: AssistantActions,
    connected: Boolean,
) {
    val c = Mac.colors
    // Per-card collapsed state — survives recomposition, independent per insight card.
    val collapsed = rememberSaveable(card.id) { mutableStateOf(false) }
    val streaming = card.status == AssistantStatus.STREAMING
    // Parse insights from JSON — used for both collapsed title and expanded content.
    val items = remember(card.json) { InsightParse.parse(card.json) }
    Row(
        modifier = Modifier
            .testTag("assistant-insight")
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(c.accent.copy(alpha = 0.6f)),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Content shown in both states, excluded from text selection.
            DisableSelection {
                insightCardContent(collapsed, card, c, streaming, actions, connected)
            }
            if (isCollapsed(collapsed)) {
                // Collapsed: headline from the first insight item's title, or
                // fall back to the question text.
                val summary = items?.firstOrNull()?.title ?: card.question
                // With no first-item title and no question, the collapsed card shows no headline.
                if (summary != null) {
                    DisableSelection { titleText(summary, c) }
                }
            } else {
                // Expanded: question on top (inside the card's text menu), then the
                // insight items below.
                val question = card.question
                if (question != null) {
                    CardTextMenu(card) { questionContent(card, question, c) }
                }
                // Order matters: null items mean "nothing parsed yet" only while streaming; once
                // the card stops streaming with null items, no body is shown at all.
                if (streaming && items == null) {
                    DisableSelection { streamingPlaceholder(c) }
                } else if (items != null && items.isEmpty()) {
                    DisableSelection { emptyInsights(c) }
                } else if (items != null) {
                    items.forEachIndexed { idx, item ->
                        if (idx > 0) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        }
                        InsightItemView(
                            item = item,
                            card = card,
                            actions = actions,
                        )
                    }
                }
                // The error shows only when expanded, only for FAILED or REFUSED, and only if the
                // error text is non-null.
                if (card.status == AssistantStatus.FAILED || card.status == AssistantStatus.REFUSED) {
                    card.error?.let { err ->
                        StatusText(StatusKind.ERROR, err, modifier = Modifier.testTag("assistant-error"))
                    }
                }
            }
        }
    }
}
