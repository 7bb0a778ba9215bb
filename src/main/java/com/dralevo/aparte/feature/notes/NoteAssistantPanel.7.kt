package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

// Draws one note citation: its label, an optional arrow, and the quoted passage.
@Composable
private fun Citation(citation: NoteCitation, onCite: (FoundSource) -> Unit, grouped: Boolean = false) {
    val colors = Mac.colors
    // Corners are square when grouped. Clipping and the press feedback both use this shape, so
    // they stay inside the surrounding container instead of rounding within it.
    val shape = RoundedCornerShape(if (grouped) 0.dp else 8.dp)
    // Grouped renders bare so the surrounding shape is the container;
    // standalone draws its own card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("note-citation")
            .clip(shape)
            .then(
                if (grouped) Modifier
                else Modifier.background(colors.textBackground)
                    .border(Mac.contrast.hairline, Mac.contrast.border(colors.separator), shape)
            )
            .pressable(
                shape,
                tracked(ElementId.OPEN_CITATION, remember(citation, onCite) { { onCite(citation.source) } })
            )
            .semantics(true) {
                // An empty quote drops the colon and trailing text, which matches the body: the
                // quote line below is also skipped when empty. The merged semantics read the whole
                // card as one pressable element.
                contentDescription = if (citation.quote.isEmpty()) "Open cited passage in its file"
                else "Open cited passage in its file: ${citation.quote}"
            }
            .padding(horizontal = if (grouped) 14.dp else 10.dp, vertical = if (grouped) 10.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The label's weight with fill = false lets it shrink and cut off at one line, so the
        // arrow is not pushed out.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Grouped uses the medium-weight callout; standalone uses the compact caption.
            Label(
                citation.label,
                if (grouped) Mac.type.callout.copy(fontWeight = FontWeight.Medium)
                else Mac.type.caption.copy(fontSize = 11.sp),
                colors.accent,
                Modifier.weight(1f, fill = false),
                maxLines = 1
            )
            if (!grouped) GlyphIcon(Glyph.ARROW_UP_RIGHT, colors.accent, size = 10.dp)
        }
        // With an empty quote, only the label row is drawn.
        if (citation.quote.isNotEmpty()) {
            // Long quotes are capped at four lines in both layouts.
            Label(
                NoteStrings.quoted(citation.quote),
                if (grouped) Mac.type.callout.copy(lineHeight = 18.sp)
                else Mac.type.callout.copy(lineHeight = 16.sp),
                // Grouped quotes use the secondary label colour; standalone keeps the label colour.
                if (grouped) colors.secondaryLabel else colors.label,
                maxLines = 4
            )
        }
    }
}
