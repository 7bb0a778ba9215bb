package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.tracked

// Draws a circular tappable icon, tracks its taps, and exposes its
// description to accessibility.
@Composable
private fun IconButton(
    icon: AuditIcon,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Color = Mac.colors.label.copy(alpha = 0.10f),
    tint: Color = Mac.colors.label,
    element: ElementId? = null,
) {
    // Only this wrapped callback reaches clickable, so taps always go through tracked.
    val tapped = element.tracked(onClick)
    // Order matters: clip comes before background and clickable, so both the fill and the tap
    // ripple stay circular. Alpha wraps everything after it, so a disabled button dims fill and
    // glyph together while clickable ignores taps.
    Box(
        modifier = modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = tapped)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        AuditGlyph(icon, tint)
    }
}
