package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import com.dralevo.aparte.feature.settings.SettingsStrings

import java.awt.Dimension
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

private const val FRAME_SAVE_MS = 500L

@Composable
fun SettingsWindow(
    saved: WindowFrame?,
    bridge: UiBridge?,
    focusRequests: Int,
    onClose: () -> Unit,
    onFrame: (WindowFrame) -> Unit,
    menuBar: @Composable FrameWindowScope.(WindowState) -> Unit,
    content: @Composable (titleBar: Dp, translucent: Boolean) -> Unit,
) {
    // Restore the last frame, fitted to the connected screens so it lands on a visible one.
    val fittedFrame = remember { saved?.fitted(screenAreas(), 715, 460) }
    val state = rememberWindowState(
        position = fittedFrame
            ?.let { WindowPosition(it.x.dp, it.y.dp) }
            ?: WindowPosition(Alignment.Center),
        size = DpSize((fittedFrame?.width ?: 715).dp, (fittedFrame?.height ?: 560).dp),
    )
    Window(
        onCloseRequest = {
            // Persist the frame on close.
            state.frame()?.let(onFrame)
            onClose()
        },
        state = state,
        title = SettingsStrings.TITLE,
    ) {
        menuBar(state)

        // Matches the 715×460 minimum used when fitting the saved frame.
        remember { window.minimumSize = Dimension(715, 460) }
        // Integrated title bar; null where unsupported, in which case no title-bar inset is applied.
        val titleBar = remember { TitleBars.install(window, TitleBarHeight.value) }

        // Sidebar translucency, applied to this window.
        val translucency = remember { SidebarTranslucency(bridge, SettingsStrings.TITLE) }
        LaunchedEffect(Unit) { translucency.enable { Translucency.apply(window) } }

        // Apply the zoom lock to the settings window.
        LaunchedEffect(Unit) {
            WindowLock.zoom(bridge, SettingsStrings.TITLE).apply()
        }

        // Bring the window to the front on every focus request.
        LaunchedEffect(focusRequests) {
            // Keyed on the counter, so this runs once on first composition and again each time
            // focusRequests changes.
            window.toFront()
            window.requestFocus()
        }

        // Persist the frame on resize/move, debounced so dragging the
        // window does not write on every pixel.
        LaunchedEffect(state) {
            // drop(1) skips the opening frame, so showing the window writes nothing. collectLatest
            // cancels a pending delay on each new frame, so only a frame held for FRAME_SAVE_MS is
            // saved; a two-second drag gives one write, 500 ms after it stops.
            snapshotFlow { state.frame() }
                .drop(1)
                .collectLatest { moved ->
                    delay(FRAME_SAVE_MS)
                    moved?.let(onFrame)
                }
        }
        val translucent by translucency.translucent.collectAsState()
        Box(
            modifier = Modifier.fillMaxSize().titleBarHitTest(titleBar),
            contentAlignment = Alignment.TopStart,
        ) {
            content(if (titleBar != null) TitleBarHeight else 0.dp, translucent)
        }
    }
}

private fun WindowState.frame(): WindowFrame? {
    // Only an absolute position yields a frame; a centered or platform-default position returns
    // null, so nothing is persisted.
    val position = position as? WindowPosition.Absolute ?: return null
    return WindowFrame(
        x = position.x.value.toInt(),
        y = position.y.value.toInt(),
        height = size.height.value.toInt(),
        width = size.width.value.toInt(),
    )
}

/** Each connected display's visible area. Empty if the screens can't be queried. */
fun screenAreas(): List<ScreenArea> = runCatching {
    // Any failure while querying the screens yields an empty list instead of throwing.
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
        screenArea(device.defaultConfiguration)
    }
}.getOrDefault(emptyList())

/** One screen's visible area: [config]'s bounds minus its insets. */
fun screenArea(config: GraphicsConfiguration): ScreenArea {
    val bounds = config.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
    // Example: bounds 0,0 1920×1080 with a 25-pixel top inset give y 25 and height 1055.
    return ScreenArea(
        x = bounds.x + insets.left,
        y = bounds.y + insets.top,
        width = bounds.width - insets.left - insets.right,
        height = bounds.height - insets.top - insets.bottom,
    )
}
