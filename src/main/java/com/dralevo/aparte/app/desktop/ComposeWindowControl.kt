package com.dralevo.aparte.app.desktop

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/** [WindowControl] apoiado pelo `WindowState` do Compose Desktop. */
class ComposeWindowControl(
    private val state: WindowState,
    private val onClose: () -> Unit,
) : WindowControl {
    override fun close() = onClose()

    override fun toggleFullScreen() {
        // Leaving fullscreen always goes to Floating, even if the window was maximized before.
        state.placement = if (state.placement == WindowPlacement.Fullscreen) {
            WindowPlacement.Floating
        } else {
            WindowPlacement.Fullscreen
        }
    }

    // Minimiza a janela via isMinimized, sem mudar o placement.
    override fun minimize() {
        state.isMinimized = true
    }

    // Alterna entre maximizado e flutuante.
    override fun toggleZoom() {
        // Any placement other than Maximized, including Fullscreen, becomes Maximized.
        state.placement = if (state.placement == WindowPlacement.Maximized) {
            WindowPlacement.Floating
        } else {
            WindowPlacement.Maximized
        }
    }
}
