package com.dralevo.aparte.app.desktop

/**
 * The settings window's size, minimum height and the key its frame is saved under.
 */
internal object SettingsWindowDefaults {
    const val WIDTH = 715
    const val HEIGHT = 560
    /**
     * Below HEIGHT (460 < 560), so the default frame can still shrink by 100.
     */
    const val MIN_HEIGHT = 460
    const val FRAME = "window.settings.frame"
}
