/*
 * Builds the desktop's Koin graph on a data folder for tests. Directories and device keys come
 * from the launch options, with training keys by default. open runs DataOpening with every confirm
 * prompt declined and no biometric. start requires open to end Ready, unless a protection is
 * passed, and builds the shared modules plus the desktop module on it. The companion adds stop,
 * which tears a graph down; eventually, which polls a condition; and menus, which wires a
 * MenuDispatcher from the graph's presenters.
 */
package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import kotlinx.coroutines.cancel
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import java.io.File
import kotlin.test.assertIs
import kotlin.test.fail

/** A data folder opened the way the start opens it, with the start's one module set built on it. */
internal class DesktopRig(root: File, private val options: LaunchOptions = LaunchOptions(trainingKeys = true)) {
    val directories = AppDirectories(root)
    /**
     * The root path is passed as the data property when the device keys are chosen.
     */
    val keys = options.deviceKeys(directories, dataProperty = root.path)

    /**
     * The confirm lambda returns false, so every prompt during opening is declined.
     */
    fun open(): DataOpened = DataOpening(directories, keys, confirm = { _, _, _ -> false }, biometric = null).open()

    /**
     * The default fails the test unless the folder opens Ready; a caller that already opened it
     * passes its protection in.
     */
    fun start(protection: DataProtection = assertIs<DataOpened.Ready>(open()).protection): Koin =
        koinApplication {
            // Built with dev off, and as fake only when the options carry a fake setting.
            modules(sharedModules + desktopModule(directories, dev = false, protection = protection, fake = options.fake != null))
        }.koin

    companion object {
        /** The menu dispatcher as the main window joins it. */
        fun menus(koin: Koin, windows: AppWindows, mainWindow: MainWindowState): MenuDispatcher =
            MenuDispatcher(
                DesktopMenuActions(
                    koin.get<RecorderPresenter>(), koin.get<AssistantPresenter>(),
                    koin.get<AssistantPresenter>(named(TranscriptScope.NAME)), koin.get<NotesPresenter>(),
                    koin.get<NotesPresenter>(named(TranscriptScope.NAME)), koin.get<LibraryPresenter>(),
                    koin.get<SettingsPresenter>(), mainWindow, TranscriptPanels(), windows,
                    koin.get<CalendarPresenter>(), koin.get<NotePresenter>(),
                ),
                AwtEditKeys,
                track = {},
            )

        fun stop(koin: Koin) {
            // The app and UI scopes are cancelled first, then the SQL driver is closed, and Koin
            // is closed last.
            koin.get<AppScope>().run { scope.cancel(); ui.cancel() }
            koin.get<SqlDriver>().close()
            koin.close()
        }

        /** Waits for work the presenters do on their own dispatchers. */
        fun eventually(what: String, check: () -> Boolean) {
            // Checks every 20 ms and fails with the awaited step's name once 10 seconds pass.
            val until = System.currentTimeMillis() + 10_000
            while (!check()) {
                if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
                Thread.sleep(20)
            }
        }
    }
}
