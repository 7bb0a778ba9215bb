package com.dralevo.aparte.feature.subscription

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

@Composable
fun Hero() {
    val accent = Mac.colors.accent
    val purple = Mac.colors.purple
    Box(modifier = Modifier.fillMaxSize().testTag("paywall.hero"), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // rx and ry are half-axes, so the oval is 1.04× the canvas width and 0.80× its height.
            // For example, a 400×300 canvas gives a 416×240 oval.
            val rx = size.width * 0.52f
            val ry = size.height * 0.40f
            val start = Brush.linearGradient(listOf(accent, purple))
            val end = Brush.linearGradient(listOf(purple, accent))
            // i runs 0..2, so the angle is 0, π/3 and 2π/3. That puts the bands 60° apart,
            // covering half a turn, which is enough because an ellipse repeats every 180°.
            repeat(3) { i ->
                val angle = Math.PI * i / 3
                // With no pivot given, rotate turns about the centre of the canvas.
                rotate(degrees = (angle * 180.0 / Math.PI).toFloat()) {
                    // A tilted flat ellipse = a slanted band; alternating sweeps give depth.
                    drawOval(
                        brush = if (i % 2 == 0) start else end,
                        topLeft = Offset((-rx).toFloat(), (-ry).toFloat()),
                        size = Size(rx * 2, ry * 2),
                    )
                }
            }
        }
    }
}

@Composable
private fun Header(texts: PaywallTexts) {
    val canvas = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Heading(texts.title, Mac.type.largeTitle.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center))
        // The subtitle can grow up to 460dp wide, so lines stay short in wide windows. Narrower
        // layouts keep the full width.
        Label(texts.subtitle, Mac.type.title3.copy(textAlign = TextAlign.Center), canvas.secondaryLabel, Modifier.widthIn(max = 460.dp))
    }
}
