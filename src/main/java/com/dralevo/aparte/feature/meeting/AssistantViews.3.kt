package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.InsightItem
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.markdown.AlertKind
import com.dralevo.aparte.ui.designsystem.markdown.Citations

@Composable
private fun InsightItemView(item: InsightItem, card: AssistantCard, actions: AssistantActions) {
    val c = Mac.colors
    Column(Modifier.testTag("assistant-insight-item"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty title adds no row, so no spacing gap either.
        if (item.title.isNotEmpty()) CardTextMenu(card) {
            Text(
                item.title,
                style = MaterialTheme.typography.bodyMedium,
                color = c.textPrimary,
            )
        }
        // The meeting and knowledge sections are independent; either, both or neither may show,
        // and null omits that section.
        item.meeting?.let { text ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keeps the label out of selected and copied text.
                DisableSelection {
                    Text(
                        AssistantStrings.FROM_THIS_MEETING,
                        style = MaterialTheme.typography.labelSmall,
                        color = c.textMuted,
                    )
                }
                CardMarkdown(text, card, actions)
                // Citations not already inline in the text.
                val extra = item.evidence.distinct().filter { it !in Citations.seqs(text) }
                // Evidence [2, 2, 5] with 2 already in Citations.seqs(text) leaves one chip, for
                // 5; the row is omitted when nothing remains.
                if (extra.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        CiteChips(extra, card, actions)
                    }
                }
            }
        }
        item.knowledge?.let { text ->
            CardAlert(AlertKind.NOTE, AssistantStrings.FROM_MODEL, text, card, actions)
        }
    }
}
