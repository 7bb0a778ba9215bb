package com.dralevo.aparte.app.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlin.jvm.internal.Ref

/** Records the screen area the main window is on, or null when it has no graphics configuration. */
internal suspend fun assignMainScreen(mainScreen: Ref.ObjectRef<ScreenArea?>, frame: FrameWindowScope) {
    // A missing graphics configuration overwrites any earlier screen with null.
    mainScreen.element = frame.window.graphicsConfiguration?.let(::screenArea)
}
