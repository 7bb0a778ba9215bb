package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

private val QuoteIndent = 8.dp

/**
 * A highlight quote rendered as a left accent bar plus italic secondary text.
 */
@Composable
private fun Quote(
    text: String,
) {
    // Read during composition, because the drawBehind lambda runs in the draw phase.
    val barColor = Mac.colors.tertiaryLabel
    Label(
        text = "“$text”",
        style = Mac.type.caption.copy(fontStyle = FontStyle.Italic),
        color = Mac.colors.secondaryLabel,
        modifier = Modifier
            .testTag("note-quote")
            .drawBehind {
                // drawBehind comes before padding, so the bar spans the full height at the left
                // edge while the text starts 8dp in, leaving a 6dp gap after the 2dp bar.
                drawRect(
                    color = barColor,
                    size = size.copy(width = 2.dp.toPx()),
                )
            }
            .padding(start = QuoteIndent),
        lines = 3,
    )
}
