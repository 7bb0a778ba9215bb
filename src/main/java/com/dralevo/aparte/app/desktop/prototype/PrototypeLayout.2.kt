package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.app.desktop.MenuStrings
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults

/** Red / yellow / green traffic-light dots. Visual only for the prototype. */
@Composable
fun TrafficLights(modifier: Modifier = Modifier) {
    // Three 12dp dots with 8dp gaps span 52dp, starting 20dp from the leading edge.
    Row(
        modifier = modifier.padding(start = 20.dp, top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // List order is draw order, so the dots run red, yellow, green from left to right.
        listOf(
            Color(0xFFFF5F57),
            Color(0xFFFEBC2E),
            Color(0xFF28C840),
        ).forEach { color ->
            Box(
                modifier =
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(color),
            )
        }
    }
}

/**
 * Flips sidebarVisible on the shared state each click.
 */
@Composable
private fun SidebarToggle(state: PrototypeState) {
    // The description names the action a click performs, so it reads "hide" while the sidebar is
    // shown and "show" while it is hidden.
    ToolbarButton(
        glyph = Glyph.SIDEBAR,
        contentDescription =
            if (state.sidebarVisible) MenuStrings.HIDE_SIDEBAR else MenuStrings.SHOW_SIDEBAR,
        onClick = { state.sidebarVisible = !state.sidebarVisible },
        // Icon-only button using the large icon size.
        iconSize = ToolbarButtonDefaults.largeIcon,
    )
}
