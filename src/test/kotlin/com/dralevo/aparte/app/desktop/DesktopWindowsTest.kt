/*
 * Checks how the desktop windows follow app state and menus. AppCoordinator watches a recorder
 * state flow: setting up a recording opens the transcript window, a running recording shows the
 * floating bar, and toggleMain hides or shows the main window only while recording. The second
 * test checks the English menu titles. It then checks that dispatching MenuCommands through the
 * rig's menu dispatcher opens the audit and settings windows, starts a recording setup, and passes
 * close and minimize to the given WindowControl.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.DesktopRig.Companion.eventually
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.menus
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DesktopWindowsTest {
    @TempDir
    lateinit var root: File

    @Test
    fun theTrayShowsAndHidesTheMainWindowAndTheFloatingBarFollowsARecording() {
        val windows = AppWindows()
        val recorder = MutableStateFlow(RecorderUiState())
        // With Dispatchers.Unconfined, collectors run in place as each value is emitted, so every
        // assignment to recorder takes effect before the next assertion.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Only the recorder flow changes in this test; the other inputs get fixed values and no-op
        // callbacks.
        AppCoordinator(recorder, flowOf(null), windows, MutableStateFlow(BarPreferences()), { _, _ -> }, {}).start(scope)

        // Setting a recording up opens the transcript window; giving up closes it again.
        recorder.value = RecorderUiState(inSetup = true)
        assertTrue(windows.transcript.value.open)
        recorder.value = RecorderUiState()
        assertFalse(windows.transcript.value.open)

        // While the phase is RECORDING the floating bar is shown, and toggleMain switches the main
        // window between hidden and visible.
        recorder.value = RecorderUiState(phase = RecorderPhase.RECORDING)
        assertTrue(windows.bar.value.visible)
        windows.toggleMain()
        assertFalse(windows.main.value.visible)
        windows.toggleMain()
        assertTrue(windows.main.value.visible)

        // Returning to the default state ends the recording, which hides the bar.
        recorder.value = RecorderUiState()
        assertFalse(windows.bar.value.visible)
        // Outside a meeting the tray only brings the window forward.
        windows.toggleMain()
        assertTrue(windows.main.value.visible)
        // Cancelling the scope stops the coordinator's collectors started on it.
        scope.cancel()
    }

    @Test
    fun theMenusReachTheirActionsAndOpenTheWindows() {
        // Language.using pins English so the titles can be compared with fixed strings.
        val titles = Language.using(AppLanguage.EN) { AppMenus.build(AppMenuState()).map { it.title } }
        assertEquals(listOf("File", "Edit", "View", "Meeting", "Window", "Help"), titles)

        val koin = DesktopRig(root).start()
        val windows = koin.get<AppWindows>()
        val closed = mutableListOf<String>()
        // The window records each close and minimize call in order, so the final list shows which
        // commands reached it.
        val window = object : WindowControl {
            override fun close() { closed += "close" }
            override fun minimize() { closed += "minimize" }
            override fun toggleZoom() {}
            override fun toggleFullScreen() {}
        }
        val dispatcher = menus(koin, windows, MainWindowState())

        dispatcher.dispatch(MenuCommand.AUDIT, window)
        assertTrue(windows.audit.value)
        dispatcher.dispatch(MenuCommand.PRIVACY, window)
        assertTrue(windows.settings.value)
        // PRIVACY opens the settings window and also selects the privacy section in the settings
        // presenter.
        assertEquals(SettingsSection.PRIVACY, koin.get<SettingsPresenter>().state.value.section)
        dispatcher.dispatch(MenuCommand.NEW_RECORDING, window)
        // The recording setup starts asynchronously, so it is polled rather than checked at once.
        eventually("the recording setup") { koin.get<RecorderPresenter>().state.value.inSetup }
        dispatcher.dispatch(MenuCommand.CLOSE_WINDOW, window)
        dispatcher.dispatch(MenuCommand.MINIMIZE, window)
        // CLOSE_WINDOW and MINIMIZE reach the window in dispatch order, and AUDIT, PRIVACY and
        // NEW_RECORDING call neither.
        assertEquals(listOf("close", "minimize"), closed)
        stop(koin)
    }
}
