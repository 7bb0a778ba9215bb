package com.dralevo.aparte.core.session

/**
 * Opens platform Settings panes.
 */
fun interface SystemSettingsLauncher {
    /**
     * Returns true when the launcher accepted the request.
     */
    fun open(pane: SettingsPane): Boolean
}
