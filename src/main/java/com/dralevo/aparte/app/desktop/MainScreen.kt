package com.dralevo.aparte.app.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.runtime.MutableState

/** Records the screen area the main window is on, or null when it has no graphics configuration. */
internal suspend fun assignMainScreen(mainScreen: MutableState<ScreenArea?>, frame: FrameWindowScope) {
    // A missing graphics configuration overwrites any earlier screen with null.
    mainScreen.value = frame.window.graphicsConfiguration?.let(::screenArea)
}
