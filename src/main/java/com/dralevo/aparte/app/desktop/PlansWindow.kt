package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.feature.subscription.PaywallPane
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionStrings
import com.dralevo.aparte.ui.designsystem.TrackedScreen

import java.awt.Dimension

import kotlinx.datetime.TimeZone

/**
 * The plans window, shown while [PlansWindowDefaults.shows] accepts the
 * presenter's visibility and entry.
 *
 * Visibility truth is the presenter's state — the view keeps no local flag.
 * The injected `menuBar` shell receives a close callback routed to
 * [PaywallPresenter.close], and the supplied `theme` wraps the content.
 */
@Composable
fun PlansWindow(
    presenter: PaywallPresenter,
    timeZone: TimeZone,
    now: () -> Long,
    menuBar: @Composable FrameWindowScope.(
        state: WindowState,
        onClose: () -> Unit,
    ) -> Unit,
    theme: @Composable (@Composable () -> Unit) -> Unit,
) {
    val state by presenter.state.collectAsState()
    // Returning before anything is remembered drops the window from composition, which disposes
    // it. Reopening starts again from the default size and centred position.
    if (!PlansWindowDefaults.shows(state.visible, state.entry)) return

    // Opens centred at 640×820; resizable down to the minimum set below.
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(640.dp, 820.dp),
    )
    // Stable identity across recompositions of the host.
    val onClose = remember(presenter) { presenter::close }

    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = SubscriptionStrings.WINDOW,
    ) {
        // The shell closes through the presenter, the same path as the window's own close request,
        // so the window hides only when presenter state says so.
        menuBar(windowState, remember(presenter) { presenter::close })

        // Wrapped in remember so the minimum size is set once per window, not on every
        // recomposition.
        remember { window.minimumSize = Dimension(560, 620) }
        // Installed once per window; a window shown again after hiding installs it anew.
        val titleBar = remember { TitleBars.install(window, 40f) }

        // Bring the window to the front whenever the requested focus changes.
        val focus = state.focus
        // This also runs on the first composition, so every opening raises the window. A changed
        // focus value cancels the effect and launches it again.
        LaunchedEffect(focus) {
            window.toFront()
            window.requestFocus()
        }

        theme {
            TrackedScreen(ScreenId.PLANS) {
                PaywallPane(
                    presenter = presenter,
                    window = SubscriptionStrings.WINDOW,
                    timeZone = timeZone,
                    now = now,
                )
            }
        }
    }
}
