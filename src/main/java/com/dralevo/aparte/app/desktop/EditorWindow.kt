package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension

/**
 * The shared chrome of a detached editor: one system window, centred, with the caller's menu bar.
 * `rememberWindowState` makes the initial size only — moving or resizing sticks for the editor's life.
 * The window floors at a minimum size.
 *
 * [focusRequests] brings the open window frontmost each time it changes, rather than closing and
 * reopening to "refocus".
 */
@Composable
fun EditorWindow(
    title: String,
    focusRequests: Int,
    onClose: () -> Unit,
    menuBar: @Composable FrameWindowScope.(WindowState) -> Unit,
    content: @Composable () -> Unit,
) {
    val state = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(1120.dp, 780.dp),
    )
    Window(
        onCloseRequest = onClose,
        state = state,
        title = title,
    ) {
        menuBar(state)
        // Remember runs the assignment on first composition only, so the floor is set once rather
        // than on every recomposition.
        remember { window.minimumSize = Dimension(820, 560) }
        // Each new value of [focusRequests] brings this window to the front and focuses it.
        LaunchedEffect(focusRequests) {
            // The effect also runs on first composition, so a newly opened window comes up
            // frontmost and focused.
            window.toFront()
            window.requestFocus()
        }
        content()
    }
}
