package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ui.designsystem.Glyph

/** The panels that share the meeting window's side, one at a time. */
internal enum class SidePanel(val glyph: Glyph, val title: String) {
    NOTES(Glyph.NOTE, SidePanelStrings.NOTES),
    INFO(Glyph.INFO, SidePanelStrings.INFO),
    /**
     * This semicolon closes the entry list; the companion object needs it.
     */
    ;

    /**
     * toggle(NOTES, NOTES) is null; toggle(NOTES, INFO) is INFO, so switching panels never passes
     * through closed.
     */
    companion object {
        /** The panel after tapping [panel]: that's what tapping reveals,
         * and tapping the open panel's own button closes it again. */
        fun toggle(open: SidePanel?, panel: SidePanel): SidePanel? =
            if (open == panel) null else panel
    }
}
