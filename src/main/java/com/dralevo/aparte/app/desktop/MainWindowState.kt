package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralevo.aparte.feature.library.LibraryRow

/**
 * UI selection + panel state for the desktop main window.
 */
@Stable
internal class MainWindowState(val sizes: PanelSizes = PanelSizes()) {
    var panel: SidePanel? by mutableStateOf(null)
    var meeting: LibraryRow? by mutableStateOf(null)

    // Shown by default.
    var sidebarVisible by mutableStateOf(true)
    var noteAssistant by mutableStateOf(true)

    fun toggle(panel: SidePanel) { this.panel = SidePanel.toggle(this.panel, panel) }

    /** Collapse or expand the sidebar. */
    fun toggleSidebar() { sidebarVisible = !sidebarVisible }

    /**
     * Counts requests to open the library's inline search; observers react to each increment.
     */
    var searchRequests by mutableStateOf(0)
        /**
         * Only requestSearch changes the count.
         */
        private set
    fun requestSearch() {
        // The sidebar must be revealed before search opens.
        sidebarVisible = true
        // Setting a Boolean to true twice would not notify observers, since equal values leave
        // Compose state unchanged; a counter makes every request a new value.
        searchRequests++
    }
}
