/*
 * Draws the folder memory side of the audit screen as two panes, a list of folders and a detail
 * view of the chosen one, both driven by the same FolderMemoryState. The composables only read the
 * state; every user action is handed to FolderMemoryBrowser as select, regenerate or undo, so any
 * change shows up here only when a new state arrives. The caller passes in now and timeFormat, and
 * they are threaded down to AuditKit.moment so that every time label in both panes uses the same
 * clock and format.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

/** The folder memory list, with an empty line when there are no folders. */
@Composable
fun FolderMemoryList(
    state: FolderMemoryState,
    browser: FolderMemoryBrowser,
    now: Long,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        DisableSelection {
            // The header count comes from state.folders.size, so it still shows a count of zero
            // when the empty message is shown below it.
            ListHeader(AuditStrings.FOLDER_MEMORY, AuditStrings.folders(state.folders.size)) {}
            // An empty folder list gets a centred message instead of an empty LazyColumn, so the
            // footer caption appears only when at least one folder is listed.
            if (state.folders.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label(AuditStrings.FOLDER_MEMORY_EMPTY, Mac.type.callout, AuditKit.dim)
                }
            } else {
                LazyColumn(
                    modifier =
                        Modifier.fillMaxSize()
                            .padding(start = 8.dp, end = 8.dp, top = 4.dp)
                            .testTag("audit-folder-memory"),
                ) {
                    // Items are keyed by groupId, which keeps each row's identity when the list
                    // reorders. Compose rejects duplicate keys in one lazy list, so groupId must
                    // be unique across state.folders.
                    items(state.folders, key = { it.groupId }) { folder ->
                        FolderMemoryItem(folder, state, browser, now, timeFormat)
                    }
                    // The caption is added as the last lazy item, so it scrolls with the folders
                    // rather than staying pinned under them.
                    item { FolderMemoryFooter() }
                }
            }
        }
    }
}

/** The selected folder's memory, with its history and undo controls. */
@Composable
fun FolderMemoryDetail(
    state: FolderMemoryState,
    browser: FolderMemoryBrowser,
    now: Long,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
) {
    val folder = state.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // With no current folder, the Box holds only Pick() and the early return skips all the
        // detail layout below.
        if (folder == null) return@Box Pick()

        val c = Mac.colors
        Column(modifier = Modifier.fillMaxSize().testTag("audit-folder-memory-detail")) {
            PaneTop {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Chip(AuditStrings.FOLDER_MEMORY, Tone.TEAL)
                    // listOfNotNull drops null entries, such as the waiting note when
                    // folder.waiting is false. Two surviving parts A and B therefore join as "A ·
                    // B" with no trailing separator.
                    val parts =
                        listOfNotNull(
                            AuditKit.moment(folder.updatedAt, now, timeFormat),
                            AuditStrings.chars(folder.text.length),
                            if (folder.waiting) AuditStrings.FOLDER_MEMORY_WAITING else null,
                        )
                    // weight(1f) lets this one-line label take the width left over in the row,
                    // which keeps the regenerate button at the row's end.
                    Label(
                        parts.joinToString(" · "),
                        Mac.type.callout,
                        c.secondaryLabel,
                        Modifier.weight(1f),
                        maxLines = 1,
                    )
                    DisableSelection {
                        // The regenerate action passes no folder, so it acts on whatever the
                        // browser treats as current.
                        PushButton(
                            text = AuditStrings.FOLDER_MEMORY_AGAIN,
                            onClick = browser::regenerate,
                            modifier = Modifier.testTag("audit-folder-memory-again"),
                            element = ElementId.AUDIT_REGENERATE_FOLDER_MEMORY,
                        )
                    }
                }
                Heading(folder.path, AuditKit.title)
                Label(folder.summary, Mac.type.callout, c.secondaryLabel)
            }
            HorizontalDivider()

            // weight(1f) gives this column only the height left below the header and divider. Only
            // the text and history scroll, and the header stays in place.
            Column(
                modifier =
                    Modifier.weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, end = 24.dp, top = 14.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Heading(AuditStrings.FOLDER_MEMORY_TEXT, AuditKit.cardTitle)
                // The memory text is made selectable so it can be copied, while the buttons are
                // wrapped in DisableSelection to keep their labels out of any selection.
                AuditCard { Body(folder.text, selectable = true) }
                Label(AuditStrings.FOLDER_MEMORY_FOOTER, Mac.type.callout, AuditKit.dim)
                // The history heading and cards appear only when there is at least one version.
                if (state.versions.isNotEmpty()) {
                    Heading(AuditStrings.FOLDER_MEMORY_HISTORY, AuditKit.cardTitle)
                    // Versions are laid out in a plain forEach inside the scrolling column, so
                    // every version is composed at once rather than lazily.
                    state.versions.forEach { version ->
                        AuditCard {
                            Row(
                                modifier =
                                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(1.dp),
                                ) {
                                    Label(version.change, Mac.type.body)
                                    Label(
                                        AuditKit.moment(version.at, now, timeFormat),
                                        Mac.type.subheadline,
                                        c.secondaryLabel,
                                        maxLines = 1,
                                    )
                                }
                                DisableSelection {
                                    PushButton(
                                        text = AuditStrings.FOLDER_MEMORY_UNDO,
                                        onClick = { browser.undo(version) },
                                        modifier = Modifier.testTag("audit-folder-memory-undo"),
                                        element = ElementId.AUDIT_UNDO_FOLDER_MEMORY,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One folder in the list: its path, its summary and when its memory last changed. */
@Composable
private fun FolderMemoryItem(
    folder: FolderMemoryView,
    state: FolderMemoryState,
    browser: FolderMemoryBrowser,
    now: Long,
    timeFormat: TimeFormat,
) {
    // The row is drawn as selected when state.selected matches this folder's groupId. Clicking it
    // sends that groupId to browser.select, and the highlight moves only after the state is
    // updated.
    AuditRow(state.selected == folder.groupId, { browser.select(folder.groupId) }, element = ElementId.AUDIT_OPEN_FOLDER) {
        IconDisc(AuditIcon.FOLDER, Tone.TEAL)
        Column(Modifier.weight(1f)) {
            Label(folder.path, AuditKit.cardTitle, maxLines = 1)
            Label(folder.summary, Mac.type.callout, AuditKit.soft, maxLines = 2)
            // The path and time are capped at one line and the summary at two, so long values are
            // cut off and every row keeps a bounded height.
            Label(AuditKit.moment(folder.updatedAt, now, timeFormat), Mac.type.subheadline, Mac.colors.secondaryLabel, maxLines = 1)
        }
    }
}

/** What the folder memory is, under the list. */
@Composable
private fun FolderMemoryFooter() {
    // The 12 dp padding sets the caption apart from the last folder row above it.
    Label(AuditStrings.FOLDER_MEMORY_CAPTION, Mac.type.callout, AuditKit.dim, Modifier.padding(12.dp))
}
