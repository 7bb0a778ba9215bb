package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.SettingsStore

/** Remembers that the slash tip was dismissed. */
internal class DismissSlashTipAction(
    private val store: SettingsStore,
) {
    suspend fun run() {
        // The key must match SlashTipCheck's; any stored value hides the tip.
        store.set("notes.slash_tip.dismissed", "1")
    }
}
