package com.dralevo.aparte.app.desktop

/** Toggles the given side panel. */
internal class TranscriptPanelToggle(private val panels: TranscriptPanels) : (SidePanel) -> Unit {
    /**
     * Lets panel toggling be passed as a plain (SidePanel) -> Unit callback.
     */
    override fun invoke(panel: SidePanel) {
        panels.toggle(panel)
    }
}
