/*
 * Saves three panel widths to settings as whole-dp strings and loads them back into a PanelSizes.
 * restore first reads each key, then keeps watching the Compose state and writes all three keys
 * once changes pause for SAVE_DELAY_MS. restore suspends while collecting, so it runs until its
 * coroutine is cancelled. A width equal to its default is written as null.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.ui.designsystem.PanelRange
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlin.math.roundToInt

object PanelSizeMemory {

    const val SIDEBAR = "layout.sidebar_width"
    const val SIDE_PANEL = "layout.side_panel_width"
    const val NOTE_ASSISTANT = "layout.note_assistant_width"

    const val SAVE_DELAY_MS: Long = 400

    fun decode(value: String?, range: PanelRange): Dp {
        // Missing text, non-numeric text, NaN and infinities all give range.default, and any other
        // number goes through range.clamp.
        val raw = value?.toFloatOrNull()?.takeIf { it.isFinite() }
        return raw?.let { range.clamp(it.dp) } ?: range.default
    }

    // Returns null when the width equals the default, so the stored value is cleared.
    fun encode(width: Dp, range: PanelRange): String? {
        // Rounding happens before the default check, so 250.6dp is stored as "251". A width that
        // rounds to the default clears the key.
        val rounded = width.value.roundToInt().dp
        return if (rounded == range.default) null else rounded.value.roundToInt().toString()
    }

    suspend fun restore(sizes: PanelSizes, settings: SettingsStore) {
        sizes.sidebar = decode(settings.get(SIDEBAR), PanelRanges.SIDEBAR)
        sizes.sidePanel = decode(settings.get(SIDE_PANEL), PanelRanges.SIDE_PANEL)
        sizes.noteAssistant = decode(settings.get(NOTE_ASSISTANT), PanelRanges.NOTE_ASSISTANT)

        // Skip the restored values and persist only later changes, debounced.
        snapshotFlow { Triple(sizes.sidebar, sizes.sidePanel, sizes.noteAssistant) }
            .distinctUntilChanged()
            .drop(1)
            .debounce(SAVE_DELAY_MS)
            .collect { (sidebar, sidePanel, noteAssistant) ->
                settings.set(SIDEBAR, encode(sidebar, PanelRanges.SIDEBAR))
                settings.set(SIDE_PANEL, encode(sidePanel, PanelRanges.SIDE_PANEL))
                settings.set(NOTE_ASSISTANT, encode(noteAssistant, PanelRanges.NOTE_ASSISTANT))
            }
    }
}
