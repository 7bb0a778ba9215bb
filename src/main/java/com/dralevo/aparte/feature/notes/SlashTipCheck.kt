package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.SettingsStore

/**
 * Shows the slash tip only until it is dismissed.
 */
internal class SlashTipCheck(
    private val store: SettingsStore,
    private val presenter: NotePresenter,
) {
    suspend fun check() {
        // Any stored value counts as dismissed; only a missing key shows the tip.
        if (store.get("notes.slash_tip.dismissed") == null) {
            presenter._slashTip.value = true
        }
    }
}
