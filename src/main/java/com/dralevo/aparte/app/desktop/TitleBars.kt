/*
 * Creates a JetBrains Runtime custom title bar of the given height and attaches it to a Compose
 * window; any thrown failure is printed to stderr and yields null.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.ui.awt.ComposeWindow

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations

/** Installs JBR custom title bars; null where they are unsupported or installing fails. */
internal object TitleBars {
    fun install(window: ComposeWindow, height: Float): WindowDecorations.CustomTitleBar? =
        runCatching {
            // The early return leaves install itself, giving null without logging.
            if (!JBR.isWindowDecorationsSupported()) return null
            val decorations = JBR.getWindowDecorations()
            decorations.createCustomTitleBar().also { bar ->
                bar.setHeight(height)
                decorations.setCustomTitleBar(window, bar)
            }
        }.onFailure { System.err.println("title bar: $it") }.getOrNull()
}
