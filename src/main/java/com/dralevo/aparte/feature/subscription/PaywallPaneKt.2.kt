package com.dralevo.aparte.feature.subscription

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.PushButton

@Composable
private fun PhaseDoneButton(texts: PaywallTexts, presenter: PaywallPresenter) {
    PushButton(
        label = texts.doneButton,
        onActivate = presenter::finish,
        modifier = Modifier.testTag("paywall.done"),
        enabled = true,
        elementId = ElementId.FINISH_PURCHASE,
    )
}

/** Paints the hero backdrop: a vertical dark-purple gradient with a brand-colour radial warmth
 *  blooming from the lower centre, plus the equalizer bars (purple → white → purple). */
private fun DrawScope.heroBackdrop(accent: Color, purple: Color) {
    val w = size.width
    val h = size.height
    drawRect(Brush.verticalGradient(listOf(PaywallDefaults.heroTop, PaywallDefaults.heroBottom)))
    // Brand-colour warmth rising from the EQ field.
    drawRect(Brush.radialGradient(listOf(accent.copy(alpha = 0.55f), Color.Transparent), Offset(w / 2f, h * 0.62f), h * 1.1f))

    // The equalizer bars (purple → white → purple), each centred vertically on a shared midline.
    val bars = PaywallDefaults.BARS
    val gap = 15.dp.toPx()
    val maxBar = h * 0.56f
    val barW = 8.dp.toPx()
    // Centres the row on w/2. For example, 7 bars with a 15dp gap start at w/2 - 45dp and end at
    // w/2 + 45dp.
    val start = w / 2f - gap * (bars.size - 1) / 2f
    val baseY = h * 0.54f
    bars.forEachIndexed { i, level ->
        val x = start + i * gap
        // A level of 1 spans 0.26h to 0.82h around the 0.54h midline.
        val half = maxBar * level / 2f
        // 0 at the two outer edges → 1 at the centre, so white sits in the middle.
        val distFromEdge = minOf(i, bars.size - 1 - i).toFloat() / (bars.size / 2)
        val color = lerp(purple, Color.White, distFromEdge.coerceIn(0f, 1f))
        // The faint, wider stroke goes first so the solid bar paints over it and leaves a halo.
        drawLine(color.copy(alpha = 0.16f), Offset(x, baseY - half), Offset(x, baseY + half), barW * 1.9f, StrokeCap.Round)
        drawLine(color, Offset(x, baseY - half), Offset(x, baseY + half), barW, StrokeCap.Round)
    }

}

// ── Semantics helpers ──────────────────────────────────────────────────────────────────────────────

private fun SemanticsPropertyReceiver.plansDescription() {
    contentDescription = SubscriptionStrings.PLANS
}

/**
 * Polite live regions wait for current speech before announcing changes.
 */
private fun SemanticsPropertyReceiver.loadingLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.panelLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.footerLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}
