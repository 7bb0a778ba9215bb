/*
 * Shows the command bar in a borderless, transparent, always-on-top utility window with a fixed
 * width of 620, and keeps its position in frame state as a bottom-left anchor. The update block
 * copies that state into the window's bounds, and a component listener copies the user's moves
 * back into it. The window's focusability follows the focusable argument, and each settled frame
 * is passed to onFrame after 500 ms.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.SwingWindow
import androidx.compose.ui.window.FrameWindowScope
import com.dralevo.aparte.feature.meeting.CommandBarStrings
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

@Composable
fun BarWindow(
    saved: BarFrame?,
    screen: ScreenArea?,
    height: Int,
    focusable: Boolean,
    bridge: UiBridge?,
    onFrame: (BarFrame) -> Unit,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    val width = 620
    // The point the bar hangs from: its bottom-left corner. The window's top is
    // derived from it and the bar's height.
    var frame by remember {
        // A saved frame is used first, then a default for the given screen, then a fallback at x 0
        // with its bottom at height + 16.
        mutableStateOf(
            saved?.fitted(screenAreas(), width, height) ?: screen?.let { BarFrame.default(it, width) }
                ?: BarFrame(0, height + 16),
        )
    }
    val title = CommandBarStrings.TITLE
    SwingWindow(
        create = {
            ComposeWindow().apply {
                isUndecorated = true
                type = Window.Type.UTILITY
                isTransparent = true
                isAlwaysOnTop = true
                isResizable = false
                // The window starts out unfocusable, and update then applies the focusable
                // argument.
                focusableWindowState = false
                this.title = title
                setBounds(frame.x, frame.top(height), width, height)
            }
        },
        dispose = ComposeWindow::dispose,
        // Keep the window at the bar's fixed size and at the saved position.
        update = { window ->
            window.focusableWindowState = focusable
            if (window.width != width || window.height != height || window.x != frame.x || window.y != frame.top(height)) {
                window.setBounds(frame.x, frame.top(height), width, height)
            }
        },
    ) {
        DisposableEffect(window) {
            val listener = object : ComponentAdapter() {
                override fun componentMoved(event: ComponentEvent) {
                    // The bottom edge is y plus the window height, which matches the anchor that
                    // frame stores.
                    val moved = BarFrame(window.x, window.y + window.height)
                    if (moved != frame) frame = moved
                }
            }
            window.addComponentListener(listener)
            // The listener is removed when the window changes or leaves composition.
            onDispose { window.removeComponentListener(listener) }
        }

        LaunchedEffect(Unit) { WindowLock.floating(bridge, title).apply() }

        // Take focus while the bar is focusable and hand it back once it no longer is.
        var focused by remember { mutableStateOf(false) }
        LaunchedEffect(focusable) {
            if (focusable) {
                focused = true
                bridge?.focusPanel(title)
            } else if (focused) {
                focused = false
                bridge?.restoreFocus()
            }
        }

        LaunchedEffect(Unit) {
            // Only the newest frame is saved, once it has held still for FRAME_SAVE_MS.
            snapshotFlow { frame }.drop(1).collectLatest {
                delay(FRAME_SAVE_MS)
                onFrame(it)
            }
        }

        content()
    }
}

private const val FRAME_SAVE_MS = 500L
