/*
 * Holds which side panel is open as Compose snapshot state, so composables that read it recompose
 * when it changes.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Which side panel is open, if any. */
@Stable
internal class TranscriptPanels {
    var panel: SidePanel? by mutableStateOf(null)
    fun toggle(panel: SidePanel) {
        // SidePanel.toggle picks the new value from the current and the requested panel.
        this.panel = SidePanel.toggle(this.panel, panel)
    }
}
