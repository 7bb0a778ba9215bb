/*
 * Draws a desktop meeting-app prototype in Compose entirely from one PrototypeState, reading its
 * flags and lists and writing back either by assigning its fields or by calling its methods.
 * PrototypeLayout splits the window into an optional sidebar with a search field and a grouped
 * meeting list, and a main column with a three-slot toolbar, the open meeting's room and an
 * optional side panel. A modal sheet chosen by state.sheet is laid over everything. The room shows
 * a prep chat with reply buttons for a planned meeting, and otherwise the shared transcript pane,
 * whose header joins the day and detail with a middle dot and is dropped while recording. The
 * record and edit sheets stage input in the state's draft fields before their confirm buttons and
 * field submits call startRecording or saveEdit; many callbacks are wrapped in remember(state), so
 * they are rebuilt only for a different state instance.
 */
package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.app.desktop.ConversationToolbarStrings
import com.dralevo.aparte.app.desktop.MenuStrings
import com.dralevo.aparte.app.desktop.SidePanel
import com.dralevo.aparte.app.desktop.SidePanelView
import com.dralevo.aparte.app.desktop.SidebarWidth
import com.dralevo.aparte.app.desktop.TitleBarHeight
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.Citation
import com.dralevo.aparte.feature.meeting.ComposerState
import com.dralevo.aparte.feature.meeting.MeetingHeader
import com.dralevo.aparte.feature.meeting.MeetingPane
import com.dralevo.aparte.feature.meeting.NotesStrings
import com.dralevo.aparte.feature.meeting.PrepChat
import com.dralevo.aparte.feature.meeting.PrepPanelPrototype
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.RecordingDot
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.SearchField
import com.dralevo.aparte.ui.designsystem.SectionHeader
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.VerticalDivider
import com.dralevo.aparte.ui.designsystem.statusText

// Top-level layout of the prototype: sidebar, toolbar, meeting room, side
// panel and the sheet scrims, all rendered from one PrototypeState.
@Composable
internal fun PrototypeLayout(
    state: PrototypeState,
    modifier: Modifier = Modifier,
    titleBarInset: Dp = 0.dp,
    translucent: Boolean = false,
    onOpenSettings: (ProtoSettingsSection) -> Unit = {},
) {
    val colors = Mac.colors
    // The sidebar is transparent only when the caller asks for translucency and the
    // reduce-transparency setting is off. For example, translucent = true with reduceTransparency
    // on still gives windowBackground.
    val sidebarBackground =
        if (translucent && !Mac.accessibility.reduceTransparency) Color.Transparent
        else colors.windowBackground
    // Keyed on the state instance, so the same PrototypeActions object survives recompositions and
    // is rebuilt only when a new PrototypeState is passed. Its settings callback opens the
    // settings at the PROVIDERS section.
    val actions = remember(state) {
        PrototypeActions(state) { onOpenSettings(ProtoSettingsSection.PROVIDERS) }
    }
    // Read once per composition. When it is null, the toolbar's center slot is empty, the room
    // area stays blank, and the side panel gets no notes content.
    val meeting = state.meeting

    // The Box layers its children, so the sheet scrims drawn after the Row cover the sidebar,
    // toolbar and room.
    Box(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            // The sidebar column has its own title-bar-high row holding the toggle and the
            // recording controls. ToolbarLeading shows the same two controls only when this branch
            // is skipped, so they appear in exactly one place.
            if (state.sidebarVisible) {
                Column(
                    Modifier.width(SidebarWidth).fillMaxHeight().background(sidebarBackground),
                ) {
                    // The start padding keeps the caller's title-bar inset clear on the left, so
                    // the toggle sits beside it rather than under it.
                    Row(
                        Modifier.fillMaxWidth().height(TitleBarHeight)
                            .padding(start = titleBarInset, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SidebarToggle(state)
                        // The weighted spacer takes the free width, pushing Controls to the right
                        // edge of the sidebar's title row.
                        Spacer(Modifier.weight(1f))
                        Controls(state)
                    }
                    // weight(1f) gives the search field and list all the sidebar height left under
                    // the title row.
                    Sidebar(state, Modifier.weight(1f).fillMaxWidth())
                }
                VerticalDivider()
            }
            // With the sidebar hidden this row reserves the title-bar inset
            // (8dp otherwise).
            val headerLead = if (state.sidebarVisible) 8.dp else titleBarInset.coerceAtLeast(8.dp)
            // This column takes the width left after the sidebar and its divider. headerLead is
            // 8dp with the sidebar shown; with it hidden an inset of 0dp is raised to 8dp, and an
            // inset of 78dp stays 78dp.
            Column(Modifier.weight(1f).background(colors.textBackground)) {
                // Leading holds the sidebar controls when the sidebar is hidden. Center holds the
                // meeting title and status, and trailing holds the start pill and panel buttons.
                ToolbarRow(
                    Modifier.fillMaxWidth().height(TitleBarHeight).padding(start = headerLead, end = 8.dp),
                    leading = { ToolbarLeading(state) },
                    center = {
                        if (meeting != null) {
                            // weight(1f, fill = false) lets a long title shrink and ellipsize to
                            // one line, leaving room for Status. A short title keeps only its own
                            // width.
                            Heading(meeting.shownTitle, Mac.type.toolbarTitle, modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                            Status(state, meeting)
                        }
                    },
                    trailing = { ToolbarTrailing(state, meeting) },
                )
                HorizontalDivider()
                // The room takes the remaining width and the side panel, when present, sits at its
                // right. Both fill the height below the toolbar's divider.
                Row(Modifier.weight(1f)) {
                    Box(Modifier.weight(1f)) {
                        if (meeting != null) Room(state, meeting, actions)
                    }
                    // With no panel selected neither the divider nor the panel is composed, and
                    // the room gets the full width.
                    state.panel?.let { panel ->
                        VerticalDivider()
                        // onClose is cached per state and clears state.panel, which also unselects
                        // the matching toolbar button in Trailing. The notes slot is null without
                        // a meeting, otherwise it renders MeetingActivity for that meeting.
                        SidePanelView(
                            panel = panel,
                            onClose = remember(state) { { state.panel = null } },
                            notes = meeting?.let { shown ->
                                @Composable { MeetingActivity(shown, state) }
                            },
                        )
                    }
                }
            }
        }
        // Modal sheets drawn over the whole layout.
        when (state.sheet) {
            // Only the ASK case builds its Sheet here. RecordSheet and EditSheet wrap their own
            // Sheet, and every sheet's dismiss goes to state.closeSheet.
            ProtoSheet.ASK -> Scrim {
                Sheet(PrototypeStrings.ASK_TITLE, onDismiss = state::closeSheet, modifier = Modifier.testTag("proto-sheet")) {
                    AskSheet(state)
                }
            }
            ProtoSheet.RECORD -> Scrim { RecordSheet(state) }
            // The context and prep editors share one sheet.
            ProtoSheet.EDIT_CONTEXT, ProtoSheet.EDIT_PREP -> Scrim { EditSheet(state) }
            // No sheet means nothing is drawn over the layout.
            null -> Unit
        }
    }
}

/**
 * Adapts PrototypeState to the AssistantActions interface that PrepChat and MeetingPane call. Card
 * deletion and text submission are forwarded to the state, and submit returns the state's Boolean
 * result unchanged.
 */
private class PrototypeActions(
    private val state: PrototypeState,
    private val settings: () -> Unit,
) : AssistantActions {
    override fun delete(cardId: Long) = state.deleteCard(cardId)

    /**
     * Invokes the callback given at construction, which PrototypeLayout points at the PROVIDERS
     * settings section.
     */
    override fun openSettings() = settings()
    override fun submit(text: String): Boolean = state.submit(text)

    // Skills and citations are not wired in the prototype; these do nothing.
    override fun run(skillId: String) {}
    override fun cite(citation: Citation) {}
}

/** The notes panel of a meeting: its context and prep, each with its editor. */
@Composable
private fun MeetingActivity(meeting: ProtoMeeting, state: PrototypeState) {
    // The edit callbacks are bound references to the state's editContext and editPrep, so the
    // panel's edit actions go straight to the state.
    PrepPanelPrototype(
        context = meeting.context,
        prep = meeting.prep,
        onEditContext = state::editContext,
        onEditPrep = state::editPrep,
    )
}

/**
 * Replies in this set get the prominent button style in Room. Any other PrepReply is drawn as a
 * plain push button.
 */
private val PRIMARY = setOf(
    PrepReply.SAVE_CONTEXT,
    PrepReply.PREPARE,
    PrepReply.SAVE_PREP,
    PrepReply.CONTINUE,
    PrepReply.START,
)
/**
 * Fixed width of the name and context fields in the record sheet.
 */
private val FIELD_WIDTH = 260.dp
/**
 * Shared width of the ask sheet's text column, the no-provider note and the edit sheet's text
 * area.
 */
private val SHEET_TEXT_WIDTH = 400.dp
/**
 * Character limit for the prep editor. Context text, in both the record sheet and the context
 * editor, uses 4000.
 */
private const val PREP_MAX = 8000

@Composable
private fun Buttons(confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Arrangement.End packs both buttons at the right, cancel first and the prominent confirm
    // last. The confirm carries the same proto-confirm tag as the ask sheet's prepare button.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        PushButton(RecorderStrings.CANCEL, onClick = onCancel)
        PushButton(confirm, onClick = onConfirm, modifier = Modifier.testTag("proto-confirm"), prominent = true)
    }
}

@Composable
private fun Field(label: String, top: Boolean = false, content: @Composable () -> Unit) {
    // With top = true the row aligns to the top and the label gets 5dp of top padding, so it lines
    // up with the first line of a multi-line field such as ContextField.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = if (top) Alignment.Top else Alignment.CenterVertically,
    ) {
        // A fixed label column keeps the labels aligned while the field sizes itself.
        Label(
            label,
            style = Mac.type.body,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.width(130.dp).padding(top = if (top) 5.dp else 0.dp),
            maxLines = 1,
        )
        content()
    }
}

private fun noopSettingsSection(section: ProtoSettingsSection) = Unit

@Composable
private fun RowScope.ToolbarLeading(state: PrototypeState) {
    // The toolbar shows the sidebar toggle and controls only while the sidebar is hidden.
    if (!state.sidebarVisible) {
        SidebarToggle(state)
        Controls(state)
    }
}

@Composable
private fun RowScope.ToolbarTrailing(state: PrototypeState, meeting: ProtoMeeting?) {
    // Only forwards to Trailing, which builds its own Row inside the toolbar's trailing slot.
    Trailing(state, meeting)
}

@Composable
private fun AskSheet(state: PrototypeState) {
    val colors = Mac.colors
    val type = Mac.type
    // Sheet content for the ASK sheet: a 40dp purple rounded tile with the sparkles glyph beside
    // the title and message, then a button row below.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.purple),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.SPARKLES, Color.White, size = 20.dp) }
        Column(
            modifier = Modifier.width(SHEET_TEXT_WIDTH),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Heading(text = PrototypeStrings.ASK_TITLE, style = type.headline)
            Label(text = PrototypeStrings.ASK_MESSAGE, style = type.body, color = colors.secondaryLabel)
        }
    }
    // The weighted Spacer splits the row: Cancel stays at the left while Record Now and Prepare
    // sit together at the right.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        // Button actions are bound references to the state, cached per state instance.
        val onCancel = remember(state) { state::closeSheet }
        PushButton(RecorderStrings.CANCEL, onClick = onCancel)
        Spacer(Modifier.weight(1f))
        val onRecordNow = remember(state) { state::recordNew }
        PushButton(
            PrototypeStrings.RECORD_NOW,
            onClick = onRecordNow,
            modifier = Modifier.testTag("proto-record-now"),
        )
        // Prepare is the prominent default and carries the proto-confirm tag used by the other
        // sheets' confirm buttons.
        val onPrepare = remember(state) { state::createPrepared }
        PushButton(
            PrototypeStrings.PREPARE_BUTTON,
            onClick = onPrepare,
            modifier = Modifier.testTag("proto-confirm"),
            prominent = true,
        )
    }
}

/** Red / yellow / green traffic-light dots. Visual only for the prototype. */
@Composable
fun TrafficLights(modifier: Modifier = Modifier) {
    // Three fixed-color 12dp circles, 8dp apart, offset 20dp from the start and 16dp from the top
    // of the given modifier. Nothing here takes clicks.
    Row(
        modifier = modifier.padding(start = 20.dp, top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(
            Color(0xFFFF5F57),
            Color(0xFFFEBC2E),
            Color(0xFF28C840),
        ).forEach { color ->
            Box(
                modifier =
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(color),
            )
        }
    }
}

@Composable
private fun SidebarToggle(state: PrototypeState) {
    // The click flips sidebarVisible. PrototypeLayout and ToolbarLeading both read that flag, so
    // the toggle moves between the sidebar's title row and the main toolbar, and its label
    // switches between hide and show.
    ToolbarButton(
        glyph = Glyph.SIDEBAR,
        label =
            if (state.sidebarVisible) MenuStrings.HIDE_SIDEBAR else MenuStrings.SHOW_SIDEBAR,
        onClick = { state.sidebarVisible = !state.sidebarVisible },
        // Icon-only button using the large icon size.
        iconSize = ToolbarButtonDefaults.LargeIcon,
    )
}

// Row of recording controls: pause and stop buttons while recording,
// otherwise a new-meeting button.
@Composable
private fun Controls(state: PrototypeState) {
    val c = Mac.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While recording, pause and stop replace the new-meeting button. Stop calls
        // state.stopRecording.
        if (state.recording) {
            ToolbarButton(
                glyph = Glyph.PAUSE,
                label = RecorderStrings.PAUSE,
                onClick = {},
                tint = c.orange,
            )
            ToolbarButton(
                glyph = Glyph.STOP,
                label = RecorderStrings.STOP,
                onClick = state::stopRecording,
                tint = c.red,
                modifier = Modifier.testTag("proto-stop"),
            )
        } else {
            // Opens a new meeting with no group argument. GroupHeader's plus button passes the
            // group's id instead.
            ToolbarButton(
                glyph = Glyph.PLUS,
                label = PrototypeStrings.NEW_MEETING,
                onClick = { state.openNew() },
                tint = c.green,
                modifier = Modifier.testTag("proto-new-recording"),
            )
        }
    }
}

// Sidebar: a search field above the scrollable list of prototype sections.
@Composable
private fun Sidebar(state: PrototypeState, modifier: Modifier) {
    // Typing writes state.query, and the sections below are rebuilt from meetings, groups,
    // placement and the new query on the next composition.
    Column(modifier) {
    SearchField(
      value = state.query,
      onValueChange = { state.query = it },
      placeholder = LibraryStrings.SEARCH,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
    )
    val sections = PrototypeSections.of(state.meetings, state.groups, state.placement, state.query)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Each item key must be unique in the list: group headers use "group-" plus the group
            // id, untitled-group sections "section-" plus the title, and rows the meeting id. A
            // meeting id appearing in two sections would repeat a key. A null title gives the key
            // "section-null" and an empty header.
            LazyColumn(Modifier.fillMaxSize().testTag("proto-list").padding(horizontal = 6.dp)) {
                sections.forEach { section ->
                    val group = section.group
                    if (group != null) {
                        item(key = "group-${group.id}") { GroupHeader(state, group) }
                    } else {
                        item(key = "section-${section.title}") {
                            SectionHeader(section.title.orEmpty(), Modifier.fillMaxWidth())
                        }
                    }
                    // Rows follow their section's header in the order PrototypeSections returned
                    // them.
                    items(section.rows, key = { it.id }) { meeting ->
                        MeetingRow(state, meeting)
                    }
                }
            }
        }
    }
}

@Composable
private fun GroupHeader(state: PrototypeState, group: ProtoGroup) {
    // The colored dot indexes Mac.colors.speakers with group.colorIndex, so that index has to be
    // within the speakers list. The chevron is drawn only and takes no clicks.
    val mc = Mac.colors
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.CHEVRON_DOWN, tint = mc.secondaryLabel, size = 9.dp)
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(Mac.colors.speakers[group.colorIndex]),
            )
            Label(group.name, Mac.type.subheadline, mc.secondaryLabel, Modifier.weight(1f), maxLines = 1)
        }
        // Adds a meeting to this group via openNew(group.id). It is disabled while recording, like
        // the start pill in Trailing.
        ToolbarButton(
            Glyph.PLUS,
            PrototypeStrings.newMeetingIn(group.name),
            { state.openNew(group.id) },
            modifier = Modifier.testTag("proto-group-add"),
            size = 22.dp,
            enabled = !state.recording,
        )
    }
}

@Composable
private fun MeetingRow(state: PrototypeState, meeting: ProtoMeeting) {
    val c = Mac.colors
    // The differentiate-without-color setting is passed to each status text builder, so the row's
    // status need not rely on its tint alone.
    val marked = Mac.accessibility.differentiateWithoutColor
    // A row is selected when its id equals state.selected. Clicking calls state.select with this
    // meeting's id.
    val selected = state.selected == meeting.id
    ListRow(
        selected = selected,
        onClick = { state.select(meeting.id) },
        modifier = Modifier.testTag(PrototypeTags.row(meeting.id)),
    ) {
    Column(modifier = Modifier.weight(1f)) {
        Label(meeting.shownTitle, Mac.type.body, ListRowDefaults.label, maxLines = 1)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(PrototypeSections.detail(meeting), Mac.type.caption, ListRowDefaults.secondaryLabel, maxLines = 1)
            // The when covers every ProtoStatus. DONE adds no status label, leaving only the
            // detail text.
            when (meeting.status) {
                ProtoStatus.PLANNED -> Label(
                    PrototypeSections.planned(state.label, marked),
                    Mac.type.caption,
                    ListRowDefaults.tint(c.accent),
                    maxLines = 1,
                )
                ProtoStatus.RECORDING -> Label(
                    LibraryStrings.recording(marked),
                    Mac.type.caption,
                    ListRowDefaults.tint(c.red),
                    maxLines = 1,
                )
                ProtoStatus.INTERRUPTED -> Label(
                    statusText(StatusKind.WARNING, LibraryStrings.INTERRUPTED, marked),
                    Mac.type.caption,
                    ListRowDefaults.tint(c.orange),
                    maxLines = 1,
                )
                ProtoStatus.DONE -> Unit
            }
        }
    }
    }
}

/**
 * The meeting's status line: a planned label for planned meetings, or a recording dot
 * with the elapsed time while this meeting is the one being recorded. Otherwise nothing.
 */
@Composable
private fun Status(state: PrototypeState, meeting: ProtoMeeting) {
    // A planned meeting always shows the planned label. Otherwise the recording dot and timer
    // appear only when this meeting's id equals state.recordingId, and any other meeting shows
    // nothing.
    val c = Mac.colors
    if (meeting.planned) {
        Label(
            text = PrototypeSections.planned(state.label, Mac.accessibility.differentiateWithoutColor),
            style = Mac.type.callout,
            color = c.secondaryLabel,
            modifier = Modifier.testTag("proto-status"),
            maxLines = 1,
        )
    } else {
        val id = meeting.id
        if (state.recordingId != null && id == state.recordingId) {
            Row(
                modifier = Modifier.testTag("proto-status"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecordingDot(true)
                // The elapsed text is rebuilt from state.elapsedMs on each recomposition, so the
                // timer advances as the state updates that value.
                Label(
                    text = RecorderStrings.elapsed(state.elapsedMs),
                    // Tabular figures keep the ticking time from shifting width.
                    style = Mac.type.headline.copy(fontFeatureSettings = "tnum"),
                    color = c.label,
                    maxLines = 1,
                )
            }
        }
    }
}

// ---- The meeting page: toolbar --------------------------------------

@Composable
private fun Trailing(state: PrototypeState, meeting: ProtoMeeting?) {
    // The start pill appears only for a planned meeting and calls openRecord, which leads to the
    // RECORD sheet. NOTES and INFO show as selected when state.panel matches them, and clicking
    // calls togglePanel with that panel.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The planned (not yet started) meeting's way in: a prominent pill
        // left of the panel buttons, disabled while recording.
        if (meeting?.planned == true) {
            PushButton(
                PrototypeStrings.START,
                { state.openRecord() },
                Modifier.testTag("proto-start").padding(end = 4.dp),
                prominent = true,
                enabled = !state.recording,
            )
        }

        // The meeting panels, in the shared toolbar's vocabulary (glyph,
        // label, `selected`). NOTES and INFO toggle their side panels.
        ToolbarButton(
            glyph = Glyph.NOTE, label = ConversationToolbarStrings.NOTES, iconSize = ToolbarButtonDefaults.LargeIcon,
            selected = state.panel == SidePanel.NOTES,
            onClick = { state.togglePanel(SidePanel.NOTES) },
        )
        ToolbarButton(
            glyph = Glyph.NOTE_ADD, label = ConversationToolbarStrings.NEW_NOTE, iconSize = ToolbarButtonDefaults.LargeIcon,
            onClick = {},
            enabled = meeting != null, // disabled outside a meeting
        )
        ToolbarButton(
            glyph = Glyph.INFO, label = ConversationToolbarStrings.INFO, iconSize = ToolbarButtonDefaults.LargeIcon,
            selected = state.panel == SidePanel.INFO,
            onClick = { state.togglePanel(SidePanel.INFO) },
        )
        // No overflow menu yet: the button does nothing.
        ToolbarButton(glyph = Glyph.ELLIPSIS, label = ConversationToolbarStrings.MORE, iconSize = ToolbarButtonDefaults.LargeIcon, onClick = {})
    }
}

// ---- The open meeting: the real transcript layout + the prep chat room ---

@Composable
private fun Room(state: PrototypeState, meeting: ProtoMeeting, actions: AssistantActions) {
    // The composer: the state's provider and a fixed model label.
    val composer = ComposerState(
        connected = state.provider,
        model = "Claude Haiku 5.5",
        canAsk = state.provider,
    )

    // A planned meeting opens on the prep chat. Any other status uses the transcript layout below.
    // Both get the same composer.
    if (meeting.planned) {
        // Replies come from the state for this meeting. An empty list passes null, so PrepChat
        // gets no reply slot rather than an empty row, and the buttons otherwise keep the list's
        // order. In both branches the composer's connected and canAsk flags both come from
        // state.provider.
        val replies = state.replies(meeting)
        // The planned branch shows the Banner above the meeting's cards. The other branch passes
        // the sentences and cards to MeetingPane, with a header of the title and "day · detail"
        // unless the meeting is recording.
        PrepChat(
            cards = meeting.cards,
            composer = composer,
            actions = actions,
            top = { Banner(state) },
            replies = if (replies.isEmpty()) null else { {
                // One push button per reply, in the list's order; primary replies are prominent.
                replies.forEach { reply ->
                    PushButton(
                        text = PrototypeStrings.reply(reply),
                        onClick = { state.reply(reply) },
                        prominent = reply in PRIMARY,
                        modifier = Modifier.testTag(PrototypeTags.reply(reply)),
                    )
                }
            } },
        )
    } else {
        // The real meeting page: the shared transcript layout with the
        // composer; a recording meeting shows no header.
        MeetingPane(
            sentences = meeting.sentences,
            composer = composer,
            assistant = actions,
            header = if (meeting.status == ProtoStatus.RECORDING) null else
                MeetingHeader(meeting.shownTitle, PrototypeSections.day(meeting.day) + " · " + PrototypeSections.detail(meeting)),
            cards = meeting.cards,
        )
    }
}

/** Room banner: sparkles icon, title and a message that depends on whether a provider is available. */
@Composable
private fun Banner(state: PrototypeState) {
    // Sparkles icon and title with a one-line message. The message is ROOM_MESSAGE when
    // state.provider is true and ROOM_NO_PROVIDER otherwise, and a divider below separates the
    // banner from the chat.
    val c = Mac.colors
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .testTag("proto-banner"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SidebarIcon(Glyph.SPARKLES, c.purple, size = 28.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Label(PrototypeStrings.ROOM_TITLE, Mac.type.headline, c.label, maxLines = 1)
                Label(
                    if (state.provider) {
                        PrototypeStrings.ROOM_MESSAGE
                    } else {
                        PrototypeStrings.ROOM_NO_PROVIDER
                    },
                    Mac.type.caption,
                    c.secondaryLabel,
                )
            }
        }
        HorizontalDivider()
    }
}

// ── Record ──────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun RecordSheet(state: PrototypeState) {
    // Local picker selections (mic/audio). They live only in this sheet and reset each time it
    // opens.
    val microphone = remember { mutableStateOf(0) }
    // Index 0 selects the first option: the default microphone here and all apps for meeting
    // audio.
    val audio = remember { mutableStateOf(0) }
    // state.meeting, the meeting currently shown, is passed on so the context field can tell
    // whether its prep goes along with the recording.
    Sheet(RecorderStrings.NEW_RECORDING, onDismiss = state::closeSheet, modifier = Modifier.testTag("proto-sheet")) {
        RecordSheetContent(state, state.meeting, microphone, audio)
    }
}

/** The record sheet's content: its fields, the no-provider note and the buttons. */
@Composable
private fun RecordSheetContent(
  state: PrototypeState,
  meeting: ProtoMeeting?,
  microphoneIndex: MutableState<Int>,
  audioIndex: MutableState<Int>,
) {
  // The fields run top to bottom in this order. GroupField builds its own Field row because it has
  // to work out the picker's index first.
  Heading(RecorderStrings.NEW_RECORDING, Mac.type.title3)
  Field(label = RecorderStrings.NAME) { NameField(state) }
  Field(label = RecorderStrings.CONTEXT, top = true) { ContextField(state, meeting) }
  Field(label = RecorderStrings.TYPE) { TypeField(state) }
  GroupField(state)
  Field(label = RecorderStrings.LANGUAGE) { LanguageField(state) }
  Field(label = RecorderStrings.MICROPHONE) { MicrophoneField(microphoneIndex) }
  Field(label = RecorderStrings.MEETING_AUDIO) { AudioField(audioIndex) }
  // Without a provider, a note sits above the buttons.
  if (!state.provider) {
    Label(
      PrototypeStrings.PREPARE_NO_PROVIDER,
      Mac.type.caption,
      Mac.colors.secondaryLabel,
      Modifier.width(SHEET_TEXT_WIDTH).testTag("proto-no-provider"),
    )
  }
  // Confirm calls startRecording, as do the submit actions of the name and context fields, so
  // Enter in either field also starts the recording.
  Buttons(
    confirm = RecorderStrings.RECORD,
    onConfirm = remember(state) { state::startRecording },
    onCancel = remember(state) { state::closeSheet },
  )
}

/** Names the recording; when blank, the field shows what the recording will be called. */
@Composable
private fun NameField(state: PrototypeState) {
        // Edits write state.draftName. Submit starts the recording, and cancel closes the sheet.
        val onNameChange = remember(state) { { name: String -> state.draftName = name } }
        val onNameDone = remember(state) { state::startRecording }
        val onNameCancel = remember(state) { state::closeSheet }
        TextInput(
            value = state.draftName,
            onValueChange = onNameChange,
            onSubmit = onNameDone,
            onCancel = onNameCancel,
            description = RecorderStrings.NAME,
            placeholder = if (state.recordingNew) {
                // While recordingNew is set, the placeholder shows a recording-at label built from
                // a fixed time string. Otherwise it shows the untitled label.
                PrototypeStrings.recordingAt("15:42")
            } else {
                PrototypeStrings.UNTITLED
            },
            modifier = Modifier.width(FIELD_WIDTH).testTag("proto-name"),
        )
}

/** The recording's context, with a note when the meeting's prep goes along with it. */
@Composable
private fun ContextField(state: PrototypeState, meeting: ProtoMeeting?) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.width(FIELD_WIDTH),
        ) {
            // Text writes state.draftText, the same draft that the edit sheets use. The
            // 4000-character limit matches the context editor's.
            val onTextChange = remember(state) { { text: String -> state.draftText = text } }
            val onTextDone = remember(state) { state::startRecording }
            val onTextCancel = remember(state) { state::closeSheet }
            TextArea(
                value = state.draftText,
                onValueChange = onTextChange,
                onSubmit = onTextDone,
                onCancel = onTextCancel,
                maxLength = 4000,
                modifier = Modifier.testTag("proto-text"),
                description = RecorderStrings.CONTEXT,
                placeholder = RecorderStrings.CONTEXT_PLACEHOLDER,
            )
            // The note shows only when the shown meeting has prep. Without a meeting or without
            // prep, the column holds only the text area.
            if (meeting?.prep != null) {
                Label(
                    text = PrototypeStrings.PREP_GOES,
                    style = Mac.type.caption,
                    color = Mac.colors.secondaryLabel,
                )
            }
        }
}

/** Picks the next recording's type. */
@Composable
private fun TypeField(state: PrototypeState) {
        // draftType stores the picked index into PrototypeStrings.types(), not the type's label.
        val onTypeChange = remember(state) { { type: Int -> state.draftType = type } }
        PopupPicker(
            label = RecorderStrings.TYPE,
            options = PrototypeStrings.types(),
            selected = state.draftType,
            onSelect = onTypeChange,
        )
}

/** Picks the next recording's language. */
@Composable
private fun LanguageField(state: PrototypeState) {
  // draftLanguage stores the segment index: 0 auto, 1 Portuguese, 2 English, in the order of this
  // list.
  SegmentedControl(
    options = listOf(RecorderStrings.AUTO, RecorderStrings.PORTUGUESE, RecorderStrings.ENGLISH),
    selected = state.draftLanguage,
    onSelect = remember(state) { { index -> state.draftLanguage = index } },
  )
}

/** Picks the record sheet's microphone. */
@Composable
private fun MicrophoneField(microphoneIndex: MutableState<Int>) {
  // The pick is written only to the MutableState owned by RecordSheet. Nothing in this file copies
  // it into PrototypeState.
  PopupPicker(
    label = RecorderStrings.MICROPHONE,
    options = listOf(RecorderStrings.DEFAULT_MICROPHONE, PrototypeStrings.BUILT_IN_MIC),
    selected = microphoneIndex.value,
    onSelect = remember { { index -> microphoneIndex.value = index } },
  )
}

/** Picks the record sheet's meeting-audio source. */
@Composable
private fun AudioField(audioIndex: MutableState<Int>) {
  // Two options: the all-apps label and a fixed literal label. The pick stays in RecordSheet's
  // local state.
  PopupPicker(
    label = RecorderStrings.MEETING_AUDIO,
    options = listOf(PrototypeStrings.ALL_APPS, "Google Meet ●"),
    selected = audioIndex.value,
    onSelect = remember { { index -> audioIndex.value = index } },
  )
}

/**
 * The flag is true only for EDIT_PREP. The title chosen from it is reused as the content's heading
 * and as the text area's description.
 */
@Composable
private fun EditSheet(state: PrototypeState) {
    // The same sheet edits either the meeting's prep notes or its context.
    val prep = state.sheet == ProtoSheet.EDIT_PREP
    val title = if (prep) PrototypeStrings.EDIT_PREP else NotesStrings.CONTEXT_FIELD
    Sheet(title, onDismiss = state::closeSheet, modifier = Modifier.testTag("proto-sheet")) {
        EditSheetContent(title, state, prep)
    }
}

/**
 * Content of the edit sheet: a title, the draft text box and the Save/Cancel buttons.
 * A prepared meeting gets a larger text limit and no placeholder.
 */
@Composable
private fun EditSheetContent(title: String, state: PrototypeState, prep: Boolean) {
    Heading(title, Mac.type.title3)
    // Arguments are positional, in the order value, change, submit, cancel, max length, modifier.
    // Submitting the text calls saveEdit, just as the Save button does. The prep editor gets an
    // 8000-character limit and no placeholder, and the context editor gets 4000 and the context
    // placeholder.
    TextArea(
        state.draftText, { state.draftText = it },
        state::saveEdit,
        state::closeSheet,
        // A larger limit for a prepared meeting.
        if (prep) PREP_MAX else 4000,
        // Explicit sheet width.
        Modifier.width(SHEET_TEXT_WIDTH).testTag("proto-text"),
        description = title,
        placeholder = if (prep) null else NotesStrings.CONTEXT_PLACEHOLDER
    )
    // Save and cancel go through the same saveEdit and closeSheet as the text area's submit and
    // cancel.
    Buttons(NotesStrings.SAVE, onConfirm = { state.saveEdit() }, onCancel = { state.closeSheet() })
}

@Composable
private fun GroupField(state: PrototypeState) {
    // "No group" followed by every group; the selection is staged in state.draftGroup.
    val ids = listOf(null) + state.groups.map { it.id }
    // Labels stay index-aligned with ids, so a picked index maps straight back to its id, and null
    // pairs with the "No group" label.
    val labels = listOf(RecorderStrings.NO_GROUP) + state.groups.map { it.name }
    // For example, groups A (id 3) and B (id 7) give ids [null, 3, 7] and labels [No group, A, B].
    // A draftGroup of 7 maps to index 2. An id matching no group gives -1, which is raised to 0,
    // so the picker shows No group while draftGroup keeps its value until a pick.
    val idx = ids.indexOf(state.draftGroup).coerceAtLeast(0)
    Field(RecorderStrings.GROUP) {
        // A pick at index i stores ids[i], so index 0 stores null and clears the draft group.
        PopupPicker(RecorderStrings.GROUP, labels, idx, { i -> state.draftGroup = ids[i] })
    }
}
