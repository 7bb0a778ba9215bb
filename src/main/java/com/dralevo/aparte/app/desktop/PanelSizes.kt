/*
 * Compose state holder for three panel widths, each starting at its range default. Writes
 * recompose readers and feed the flow in restore.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp

class PanelSizes {
    var sidebar: Dp by mutableStateOf(PanelRanges.SIDEBAR.default)
    var sidePanel: Dp by mutableStateOf(PanelRanges.SIDE_PANEL.default)
    var noteAssistant: Dp by mutableStateOf(PanelRanges.NOTE_ASSISTANT.default)
}
