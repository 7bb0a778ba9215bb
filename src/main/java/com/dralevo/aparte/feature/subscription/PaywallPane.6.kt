package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

// Round selection indicator: filled with a check mark when selected, outlined otherwise.
@Composable
private fun Radio(selected: Boolean) {
    val c = Mac.colors
    // Clip comes before the fill so the accent background is drawn as a circle. The outline takes
    // CircleShape itself, because a square stroke clipped to the circle would be mostly cut away.
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(c.accent)
                else Modifier.border(1.5.dp, c.tertiaryLabel, CircleShape),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            GlyphIcon(Glyph.CHECK, Color.White, size = 11.dp)
        }
    }
}

// Small rounded badge tinted with a faint version of its text colour.
@Composable
private fun Badge(text: String, tone: Color) {
    // Clip before background gives the tint 6dp corners, and the later padding stays inside the
    // tinted area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(tone.copy(alpha = 0.16f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        // One line only, so a long text cannot make the badge taller.
        Label(text, Mac.type.caption.copy(fontWeight = FontWeight.SemiBold), tone, maxLines = 1)
    }
}
