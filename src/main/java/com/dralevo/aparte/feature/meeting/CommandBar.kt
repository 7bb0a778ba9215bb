package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.designsystem.Tooltip

private const val MENU_ROW = 24
private const val MENU_PADDING = 24
private const val PREVIEW_LINES = 4

/** Always-dark theme for the command bar, keeping the user's accent. */
@Composable
fun CommandBarTheme(content: @Composable () -> Unit) {
    // This is read from the enclosing theme before it is overridden, so the accent comes from the
    // caller's theme rather than from the dark preset.
    val base = Mac.theme
    // Dark chrome, but keep the user's accent.
    val palette = MacPalette.Dark.copy(accent = base.palette.accent)
    // Only the dark flag and palette are replaced. Every other setting of the surrounding theme
    // carries over into the bar.
    ProvideMacTheme(base.copy(dark = true, palette = palette), content)
}

/** The meeting command bar. */
@Composable
fun CommandBar(
    recording: BarRecording,
    actions: BarActions,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
    transcript: Boolean? = null,
    assistant: BarAssistant? = null,
    assistantActions: AssistantActions? = null,
    // Receives the space the bar's menu needs; pass `null` to opt out.
    onMenuSpace: ((Int) -> Unit)? = {},
    auto: AutoStatus? = null
) = CommandBarTheme {
    // Everything the bar draws sits inside CommandBarTheme, so it renders dark even inside a light
    // app theme.
    CommandBarContent(modifier, opacity, recording, transcript, assistant, assistantActions, actions, onMenuSpace, auto)
}

/** One tooltipped bar button. */
@Composable
fun BarButton(
    glyph: Glyph,
    description: String,
    onClick: () -> Unit,
    tint: Color? = null,
    enabled: Boolean = true,
    active: Boolean = false,
    // Defaults to the button's own label.
    tooltip: String? = description,
    element: ElementId? = null
) {
    val c = Mac.colors
    Tooltip(tooltip = tooltip) {
        BarButtonContent(glyph, description, onClick, tint, c, active, enabled, element)
    }
}

/** A hairline vertical divider between bar sections. */
@Composable
fun BarSeparator() {
    // With increased contrast the divider's white alpha rises from 0.18 to 0.45.
    val contrast = Mac.accessibility.increaseContrast
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .width(Mac.contrast.hairline)
            .height(24.dp)
            .background(Color.White.copy(alpha = if (contrast) 0.45f else 0.18f))
    )
}
