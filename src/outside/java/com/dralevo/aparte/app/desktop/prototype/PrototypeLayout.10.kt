package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.dralevo.aparte.feature.meeting.PrepPanelPrototype
import com.dralevo.aparte.ui.designsystem.SectionHeader
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.ToolbarTitle

@Composable
fun PrototypeLayout(
    state: PrototypeState,
    modifier: Modifier = Modifier,
    titleBarInset: Dp = 0.dp,
    translucent: Boolean = false,
    onOpenSettings: (String?) -> Unit = {},
) {
    Box(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Sidebar(state, Modifier.width(300.dp).fillMaxHeight())
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // When no meeting is shown, the toolbar stays empty and no prep panel appears.
                val meeting = state.shown()
                ToolbarRow {
                    if (meeting != null) {
                        // With fill = false, a long title shrinks to make room for Status, and a
                        // short one does not stretch to fill the row.
                        ToolbarTitle(meeting.shownTitle, Modifier.weight(1f, fill = false))
                        Status(state, meeting)
                    }
                }
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    val shown = meeting
                    if (shown != null && state.prepOpen) Box(Modifier.width(560.dp).fillMaxHeight()) {
                        // Editing is only offered once there are prep notes to edit.
                        PrepPanelPrototype(
                            context = shown.context,
                            prep = shown.prep,
                            onDismiss = state::dismissPrep,
                            onEdit = if (shown.prep != null) state::editPrep else null,
                        )
                    }
                }
            }
        }

        // Declared after the Row so the sheets draw above the main layout. Each flag is checked on
        // its own, so more than one sheet can be open at a time.
        if (state.askOpen) Popup(alignment = Alignment.Center) { AskSheet(state) }
        if (state.recordSheetOpen) Popup(alignment = Alignment.Center) { RecordSheet(state) }
        if (state.editTargetOpen != null) Popup(alignment = Alignment.Center) { EditSheet(state) }
    }
}

/**
 * The persistent sidebar: an OPEN header (the star + a search field that replaces
 * the "Meetings" title - one chrome row, not two), then the windowed, grouped list.
 */
@Composable
private fun Sidebar(state: PrototypeState, modifier: Modifier) {
    Column(modifier) {
        SidebarSearchField(query = state.query, onQueryChange = { state.query = it })
        val sections = state.sections()
        // The list takes whatever height is left below the search field.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                sections.forEach { section ->
                    val group = section.group
                    if (group != null) {
                        // The "group-" and "section-" prefixes keep header keys from clashing with
                        // each other and with meeting ids. Untitled sections all get the key
                        // "section-null".
                        item(key = "group-${group.id}") { GroupHeader(state, group) }
                    } else {
                        item(key = "section-${section.title}") {
                            SectionHeader(section.title.orEmpty(), Modifier.fillMaxWidth())
                        }
                    }
                    // Lazy list keys must be unique across the whole list, so a meeting id may
                    // appear in only one section.
                    items(section.rows, key = { it.id }) { meeting ->
                        MeetingRow(state, meeting)
                    }
                }
            }
        }
    }
}
