/*
 * Builds the tray menu from the recorder's current phase, recomposing whenever the presenter's
 * state flow emits, so the recording items always match the recorder.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.MenuScope
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderPresenter

/** The tray icon's menu: the app, the recording controls as the recorder stands, and the calendar. */
@Composable
internal fun MenuScope.DesktopTrayMenu(windows: AppWindows, presenter: RecorderPresenter, calendar: CalendarPresenter) {
    val state by presenter.state.collectAsState()
    Item(APP_NAME, onClick = windows::focusMain)
    Separator()
    // Only IDLE offers a new recording, after focusing the main window; any other phase, even
    // PREPARING or FINALIZING, shows pause or resume and stop instead.
    if (state.phase == RecorderPhase.IDLE) {
        Item(MenuStrings.NEW_RECORDING, onClick = { windows.focusMain(); presenter.newMeeting() })
    } else {
        val paused = state.phase == RecorderPhase.PAUSED
        // Label and action come from the same paused flag, so the click does what the item says.
        Item(if (paused) MenuStrings.RESUME else MenuStrings.PAUSE, onClick = { if (paused) presenter.resume() else presenter.pause() })
        Item(MenuStrings.STOP, onClick = presenter::stop)
    }
    Item(MenuStrings.SHOW_CALENDAR, onClick = { windows.focusMain(); calendar.toggle() })
}
