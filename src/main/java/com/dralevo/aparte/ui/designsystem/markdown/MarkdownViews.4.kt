package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

// Alert quote: a tinted container with a title row followed by the quote's nested blocks.
@Composable
private fun AlertView(
    block: Block.Quote,
    alert: Alert,
    host: MarkdownHost,
    depth: Int,
) {
    val tone = AlertLook.color(alert.kind)
    // With increased contrast, the tint behind the quote goes from 10% to 18% opacity so the box
    // stands out more.
    val highContrast = Mac.accessibility.increaseContrast
    val shape = RoundedCornerShape(6.dp)
    // The same label names the accessibility group and serves as the visible title when the alert
    // has none.
    val label = MarkdownStrings.alert(alert.kind)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("markdown-alert")
            .accessibilityGroup(label)
            .clip(shape)
            .background(tone.copy(alpha = if (highContrast) 0.18f else 0.1f))
            .drawBehind {
                // The stripe is drawn in the clipped, unpadded area, so it spans the full height
                // and its left corners follow the rounded shape. The 13dp start padding is the 3dp
                // stripe plus a 10dp gap, which matches the 10dp end padding.
                drawRect(
                    tone,
                    topLeft = Offset.Zero,
                    size = Size(3.dp.toPx(), size.height),
                )
            }
            .padding(start = 13.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is kept out of text selection, so copying the alert yields only its text.
            DisableSelection {
                Box(Modifier.size(12.dp)) {
                    AlertLook.Icon(
                        alert.kind,
                        tint = tone,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // A custom title is rendered as inline markdown inside the host menu. Without one, the
            // label is shown in the alert's tone.
            alert.title?.let { inlines ->
                host.Menu {
                    InlineText(
                        inlines,
                        Mac.type.headline,
                        host,
                    )
                }
            }
                ?: Label(
                    label,
                    Mac.type.headline,
                    tone,
                    Modifier.testTag("markdown-alert-title"),
                )
        }

        // Nested blocks get the quote's depth unchanged, so the alert adds no nesting level of its
        // own.
        block.blocks.forEach { MarkdownBlock(it, host, depth) }
    }
}
