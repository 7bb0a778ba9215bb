package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Radius
import com.dralevo.aparte.ui.designsystem.pressable

@Composable
private fun FooterButton(glyph: Glyph, label: String, tag: String, onClick: () -> Unit) {
    val c = Mac.colors
    // One shape feeds both clip and pressable, so the press feedback stays inside the same rounded
    // corners as the row.
    val shape = RoundedCornerShape(Radius.row)
    // `mergeDescendants` exposes the glyph + caption as one labelled button.
    Row(
        modifier = Modifier.testTag(tag)
            .clip(shape)
            .pressable(shape, onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // The spoken label is the same string the caption shows, so sighted and
                // screen-reader users get the same name.
                contentDescription = label
            }
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(glyph, c.secondaryLabel, size = 11.dp)
        // maxLines = 1 keeps long labels from making the footer row taller.
        Label(label, Mac.type.caption.copy(fontSize = 12.sp), c.secondaryLabel, maxLines = 1)
    }
}
