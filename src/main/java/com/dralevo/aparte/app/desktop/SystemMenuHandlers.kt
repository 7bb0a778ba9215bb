package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId

/**
 * What the three system-menu commands _do_: preferences open the settings
 * screen, the about entry opens About, quit runs the quit handler.
 *
 * Every click tracks as a button click from [ScreenId.MENU_BAR] before invoking
 * its handler.
 */
internal class SystemMenuHandlers(
    private val analytics: Analytics,
    private val openSettings: () -> Unit,
    private val openAbout: () -> Unit,
    private val quit: () -> Unit,
) {
    fun settings() = clicked(ElementId.OPEN_SETTINGS, openSettings)
    fun about() = clicked(ElementId.OPEN_ABOUT, openAbout)
    /**
     * The bare `quit` here is the constructor lambda, not this function, so there is no recursion.
     */
    fun quit() = clicked(ElementId.QUIT, quit)

    private fun clicked(element: ElementId, action: () -> Unit) {
        // The click is tracked first, so it is recorded even if the handler throws.
        analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, element))
        action()
    }
}
