package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener
import kotlinx.coroutines.Job

/**
 * Registers the OS app-menu handlers where the platform supports them: Settings and About open the in-app
 * Settings window, reopening the app focuses the main window, and a system quit is routed to [quit].
 */
internal suspend fun registerDesktopHandlers(
    analytics: Analytics,
    windows: AppWindows,
    settings: SettingsPresenter,
    quit: () -> Job,
) {
    // Desktop is null on headless or unsupported platforms, so every registration below is skipped
    // there.
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    // About selects its section before opening Settings, so the window opens on About.
    val handlers = SystemMenuHandlers(
        analytics = analytics,
        openSettings = { windows.openSettings() },
        openAbout = {
            settings.select(SettingsSection.ABOUT)
            windows.openSettings()
        },
        quit = { quit() },
    )

    // The OS quit is cancelled so the app's own quit path decides when to exit.
    if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
        desktop.setQuitHandler { _, response ->
            response.cancelQuit()
            handlers.quit()
        }
    }
    if (desktop?.isSupported(Desktop.Action.APP_EVENT_REOPENED) == true) {
        // Reopening (for example, clicking the dock icon) only focuses the main window.
        desktop.addAppEventListener(AppReopenedListener { windows.focusMain() })
    }
    if (desktop?.isSupported(Desktop.Action.APP_PREFERENCES) == true) {
        desktop.setPreferencesHandler { handlers.settings() }
    }
    if (desktop?.isSupported(Desktop.Action.APP_ABOUT) == true) {
        desktop.setAboutHandler { handlers.about() }
    }
}
