package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.snapshotFlow
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.drop

/**
 * Which side panel the user last had open. Restored once; every change after
 * that is written straight back.
 */
internal object SidePanelMemory {
    const val KEY = "layout.side_panel"

    /** Null (nothing saved yet, or it no longer names a panel) means the
     * drawer stays closed. */
    fun decode(value: String?): SidePanel? = SidePanel.entries.firstOrNull { it.name == value }

    fun encode(panel: SidePanel?): String? = panel?.name

    /**
     * Hand [window] the remembered panel, then keep the store in step with it. Skips the
     * first emission of the live flow so the restore isn't written straight back.
     */
    suspend fun restore(window: MainWindowState, settings: SettingsStore) {
        // Restored before the flow starts collecting.
        window.panel = decode(settings.get(KEY))
        // snapshotFlow first emits the current value, the one just restored; drop(1) skips it.
        // This collect never returns, so restore suspends for good.
        snapshotFlow { window.panel }
            .drop(1)
            .collect { settings.set(KEY, encode(it)) }
    }
}
