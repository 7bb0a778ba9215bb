package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView

/**
 * A fixed key column keeps every header value starting at the same x position, whatever the key
 * lengths.
 */
private val HeaderKeyWidth: Dp = 96.dp

/**
 * A scrolling rendering of a complete `.md` document for the assist
 * preview panes.
 *
 * Renders the front-matter header as a labeled block and the body
 * through [PlainMarkdownView]; a blank body shows a placeholder label.
 */
@Composable
private fun MarkdownPreview(
    text: String,
    modifier: Modifier,
    note: String? = null,
    tag: String = "assist-preview",
) {
    val colors = Mac.colors
    val paneShape = RoundedCornerShape(5.dp)
    // Keyed on text, so the front matter is split again only when the document changes, not on
    // every recomposition.
    val split = remember(text) { FrontMatter.split(text) }
    // Clip comes before background so the fill follows the rounded shape. Scrolling is applied
    // before padding, so the 12dp inset scrolls with the content instead of staying fixed at the
    // pane edge.
    Column(
        modifier = modifier
            .clip(paneShape)
            .background(colors.textBackground)
            .border(Mac.theme.contrast.hairline, Mac.theme.contrast.border(colors.separator), paneShape)
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (note != null) {
            Label(note, Mac.type.caption, colors.secondaryLabel)
        }
        // With no header entries, the header block is omitted entirely.
        if (split.header.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.separator.copy(alpha = 0.25f))
                    .padding(8.dp)
                    .accessibilityGroup(AssistStrings.HEADER),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                for ((key, value) in split.header) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Label(
                            key,
                            Mac.type.caption,
                            colors.secondaryLabel,
                            Modifier.width(HeaderKeyWidth),
                            maxLines = 1,
                        )
                        // Weight gives the value whatever width the key column leaves, so long
                        // values wrap inside the row.
                        Label(value, Mac.type.caption, colors.label, Modifier.weight(1f))
                    }
                }
            }
        }
        // A whitespace-only body counts as empty and shows the placeholder.
        if (split.body.isBlank()) {
            Label(AssistStrings.PREVIEW_EMPTY, Mac.type.body, colors.secondaryLabel)
        } else {
            PlainMarkdownView(split.body, null, null)
        }
    }
}
