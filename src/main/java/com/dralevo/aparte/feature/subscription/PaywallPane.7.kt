package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

/** Three placeholder rows + a muted label. */
@Composable
private fun Loading() {
    Column(
        modifier =
            Modifier.semantics(mergeDescendants = false) {
                loadingSemantics(this)
            },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Placeholder rows shown while the content loads.
        for (i in 0..2) {
            // Clip comes before background so the fill is painted inside the rounded shape;
            // swapping them would draw square corners.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(FormDefaults.fill),
            )
        }
        // This alignment overrides the column's Start alignment for the label alone; the
        // placeholder rows stay full width.
        Label(
            text = SubscriptionStrings.LOADING,
            style = Mac.type.footnote,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}

/** Centered icon + title + body + optional action — the shared card shell. */
@Composable
private fun Panel(
    glyph: Glyph,
    tint: Color,
    title: String,
    body: String,
    action: (@Composable () -> Unit)? = null,
) {
    // Padding follows background, so the fill spans the full card and the 24dp inset applies only
    // to the content.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(FormDefaults.fill)
                .padding(24.dp)
                .semantics(mergeDescendants = false) {
                    panelSemantics(this)
                },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlyphIcon(glyph, tint, size = 28.dp)
        Heading(title, style = Mac.type.headline.copy(textAlign = TextAlign.Center))
        // The width cap keeps body lines short when the card is wide.
        Label(
            text = body,
            style = Mac.type.callout.copy(textAlign = TextAlign.Center),
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.widthIn(max = 420.dp),
        )
        // A null action emits nothing, and spacedBy only adds gaps between emitted children, so no
        // trailing gap is left.
        action?.invoke()
    }
}
