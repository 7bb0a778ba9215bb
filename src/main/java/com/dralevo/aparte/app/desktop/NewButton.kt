package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults

/**
 * The toolbar's "new" button.
 *
 * **Library** (`writing`): "new" opens [ActionMenu] to choose what to create — a new
 * transcription, a new page, or a new folder (the folder item is enabled only where the
 * library allows creating one).
 *
 * Otherwise: a plain "new" button that starts a new recording — no menu.
 */
@Composable
fun NewButton(
    recorder: RecorderPresenter,
    library: LibraryPresenter,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = false,
) {
    // Both branches tag their button "new-button", so tests find it by the same tag whether or not
    // the library is in writing mode.
    if (library.writing) {
        // The create menu's three options: a new transcription, a new page and a new folder.
        // A new page and folder are created at the root (no parent).
        var open by remember { mutableStateOf(false) }
        // The list is rebuilt on every recomposition, so the folder item's enabled state follows
        // the current result of canCreateIn(null).
        val items = listOf(
            MenuItem(text = LibraryStrings.TRANSCRIPTION_ITEM, detail = LibraryStrings.TRANSCRIPTION_DETAIL,
                glyph = Glyph.WAVEFORM, element = ElementId.NEW_RECORDING) { recorder.newMeeting() },
            MenuItem(text = LibraryStrings.PAGE_ITEM, detail = LibraryStrings.PAGE_DETAIL,
                glyph = Glyph.DOCUMENT, element = ElementId.NEW_PAGE) { library.startNewPage(null) },
            MenuItem(text = LibraryStrings.FOLDER_ITEM, detail = LibraryStrings.FOLDER_DETAIL,
                glyph = Glyph.FOLDER, element = ElementId.NEW_GROUP,
                enabled = library.canCreateIn(null)) { library.startNewFolder(null) },
        )
        // The caller's modifier goes on the Box, not the button, so it applies to the button and
        // menu together.
        Box(modifier) {
            // Opening the menu reports OPEN_NEW_MENU. The transcription item reuses NEW_RECORDING,
            // so both routes to newMeeting report the same id.
            ToolbarButton(
                Glyph.PLUS, NewButtonStrings.NEW, { open = true },
                Modifier.testTag("new-button"), tooltip = NewButtonStrings.NEW,
                iconSize = ToolbarButtonDefaults.LargeIcon, element = ElementId.OPEN_NEW_MENU,
            )
            // Dismissing the menu resets open, so the next press opens it again.
            ActionMenu(open, items, { open = false }, alignEnd = alignEnd)
        }
    } else {
        // Outside writing mode: a plain button that starts a new recording.
        ToolbarButton(
            Glyph.PLUS, RecorderStrings.NEW_RECORDING, recorder::newMeeting,
            modifier.testTag("new-button"), tooltip = RecorderStrings.NEW_RECORDING,
            iconSize = ToolbarButtonDefaults.LargeIcon, element = ElementId.NEW_RECORDING,
        )
    }
}
