package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import java.awt.Desktop
import java.awt.Dimension

@Composable
fun TranscriptWindow(
    title: String,
    focusRequests: Int,
    onClose: () -> Unit,
    menuBar: @Composable FrameWindowScope.(WindowState) -> Unit,
    /** The side panel is open, so the window sizes (and holds) wide. */
    widened: Boolean = false,
    /** The live width of the panel that will open beside it. */
    panelWidth: Dp = SidePanelWidth,
    content: @Composable (titleBand: Dp) -> Unit,
) {
    // Opens aligned to the right edge.
    val state = rememberWindowState(
        position = WindowPosition(Alignment.CenterEnd),
        size = DpSize(560.dp, 780.dp),
    )

    Window(
        onCloseRequest = onClose,
        state = state,
        title = title,
    ) {
        menuBar(state)

        // AWT Dimension is in pixels, not dp. It is set once per window.
        remember { window.minimumSize = Dimension(420, 480) }

        // Installed once; null where the custom title bar isn't available.
        val band = remember { TitleBars.install(window, TranscriptBarHeight.value) }

        // Each focus request restores the window and brings it to the front.
        LaunchedEffect(focusRequests) {
            state.isMinimized = false
            // requestForeground throws where the platform doesn't support it. Failing there must
            // not skip toFront and requestFocus.
            runCatching { Desktop.getDesktop().requestForeground(true) }
            window.toFront()
            window.requestFocus()
        }

        // Widen when the panel opens, tuck in when it closes — and only then.
        var applied by remember { mutableStateOf(false) }
        // The effect is keyed only on widened, so this lets it read the latest panel width without
        // restarting whenever the width changes.
        val panel by rememberUpdatedState(panelWidth)
        LaunchedEffect(widened) {
            // Only a change from the last applied state resizes the window. Opening with widened
            // false leaves the default size alone, and repeated values do nothing.
            if (widened != applied) {
                if (state.placement == WindowPlacement.Floating) {
                    state.size = TranscriptWindowDefaults.widen(state.size, widened, panel)
                }
                // Recorded even when the window isn't floating, so leaving maximized later doesn't
                // apply a stale widen or tuck.
                applied = widened
            }
        }

        Box(modifier = Modifier.fillMaxSize().titleBarHitTest(band)) {
            // With the custom title bar, the content is inset past the window lights.
            val titleBand = if (band != null) TranscriptLightsInset else 0.dp
            content(titleBand)
        }
    }
}
