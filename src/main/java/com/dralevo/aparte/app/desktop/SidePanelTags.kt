package com.dralevo.aparte.app.desktop

// Test tag of the side panel.
internal object SidePanelTags {
    /**
     * Tests find the panel by this exact string, so any change must match there.
     */
    const val PANEL = "side-panel"
}
