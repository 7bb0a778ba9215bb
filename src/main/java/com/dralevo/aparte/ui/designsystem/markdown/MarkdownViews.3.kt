package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.accessibilityList

/**
 * Draws one bullet list: each item is a row holding a marker, a 6 dp gap and the item's blocks.
 */
@Composable
private fun ListView(block: Block.Bullets, host: MarkdownHost, depth: Int) {
    val c = Mac.colors

    // Marks the whole column as a list for accessibility services.
    Column(
        modifier = Modifier
            .accessibilityList(MarkdownStrings.LIST)
            .semantics { bulletsSemantics(block, this) },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        block.items.forEachIndexed { i, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("markdown-item")
                    .semantics { itemSemantics(i, this) },
                verticalAlignment = Alignment.Top,
            ) {
                // Keeps the marker out of any enclosing text selection, so copying a list copies
                // only item text.
                DisableSelection {
                    listItemContent(block, i, item, depth, c)
                }
                Spacer(Modifier.width(6.dp))
                // weight(1f) gives the content whatever width the marker and gap leave, so long
                // text wraps beside the marker.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (item.blocks.isEmpty()) {
                        // An item without blocks still shows an empty label.
                        Label(text = "")
                    }
                    // Nested blocks get depth + 1, so a list inside an item renders one level
                    // deeper.
                    for (child in item.blocks) MarkdownBlock(child, host, depth + 1)
                }
            }
        }
    }
}
