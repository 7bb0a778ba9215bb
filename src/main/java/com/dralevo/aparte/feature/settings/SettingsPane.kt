/*
 * Builds the settings window: a sidebar of sections and a detail column that shows whichever
 * section the SettingsPresenter's state selects, with confirmation sheets stacked over both.
 * SettingsPane collects the presenters' state flows and refreshes the presenter behind a section
 * each time the selection changes. It then hands everything to SettingsPaneContent inside a
 * TrackedScreen keyed by that section's ScreenId. Navigation runs one way: sidebar rows, hub links
 * and buttons call presenter.select or presenter.back, the presenter emits new state, and
 * recomposition swaps the header and body. Lookup functions map each section to its screen id,
 * title, glyph and tint, and the remaining helpers build the provider, model, About and Credits
 * form rows.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.Skill
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormRow
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LinkLine
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PickerOption
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.floatingPanel
import com.dralevo.aparte.ui.designsystem.tracked
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.permissions.PermissionsRevokeSheet
import com.dralevo.aparte.ui.permissions.PermissionsUiState
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter

// Fixed layout sizes and the gray colour used by the settings pane.
private val SettingsSidebarWidth = 200.dp
/**
 * Fixed height of the detail column's header row, which holds the optional back button and the
 * heading.
 */
private val SettingsHeaderHeight = 52.dp
/**
 * Height of the spacer above the sidebar list when titleBar is positive; with titleBar at 0.dp the
 * spacer collapses to zero.
 */
private val SettingsLightsHeight = 40.dp
/**
 * Opaque gray used as the tint for the About and Credits sidebar icons, the two sections whose
 * tint does not come from the palette.
 */
private val SystemGray = Color(0xFF8E8E93)

/**
 * The route sink ([presenter]) and the section presenters that back the
 * detail column's panels are all required.
 */
@Suppress("LongParameterList")
@Composable
fun SettingsPane(
    presenter: SettingsPresenter,
    recording: RecordingSettingsPresenter,
    speech: SpeechModelsPresenter,
    data: DataPresenter,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
    /** Extra height to leave above the content for the title bar. */
    titleBar: Dp = 0.dp,
    /** Whether the window behind the chrome is translucent. */
    translucent: Boolean = false,
    permissions: PermissionsPresenter,
    agents: AgentsPresenter? = null,
    customizations: CustomizationsPresenter? = null,
    insights: InsightsPresenter? = null,
    memory: MemoryPresenter? = null,
    templates: NoteTemplatesPresenter? = null,
    privacy: PrivacyPresenter? = null,
    security: PinFormPresenter? = null,
    backup: BackupPresenter? = null,
    notePin: NotePinPresenter? = null,
    accounts: AccountsPresenter? = null,
    voices: VoiceProfilesPresenter? = null,
    /** The subscription panel, slotted in by the host. */
    subscription: (@Composable () -> Unit)? = null,
    /** The audit-log panel, slotted in by the host. */
    audit: (@Composable (back: @Composable () -> Unit) -> Unit)? = null,
) {
    // Each collectAsState subscribes to a presenter's state flow while the pane is composed, and
    // every new emission recomposes the pane with the latest value.
    val state by presenter.state.collectAsState()
    val permissionsState by permissions.state.collectAsState()
    val speechState by speech.state.collectAsState()
    val dataState by data.state.collectAsState()
    // agents is optional, so agentNames falls back to an empty map, and the sharing log then
    // receives no agent names.
    val agentNames = agents?.state?.collectAsState()?.value?.names ?: emptyMap()
    // c holds the current Mac.colors palette and is passed down for the sidebar panel and the
    // detail column background.
    val c = Mac.colors

    // Refresh whichever section just opened.
    LaunchedEffect(state.section) {
        // The effect is keyed on state.section. It runs when the pane first composes and again
        // each time the section changes, and the previous run is cancelled. Reselecting the same
        // section does not rerun it. The when is exhaustive, so a new section value must be routed
        // either to a refresh or to the Unit arm.
        when (state.section) {
            SettingsSection.RECORDING -> recording.refresh()
            SettingsSection.PERMISSIONS -> permissions.refresh()
            SettingsSection.SPEECH_MODELS -> speech.refresh()
            // The privacy page shows both the data panel and the optional privacy panel, so both
            // refresh; the privacy refresh is skipped when that presenter is null.
            SettingsSection.PRIVACY -> {
                data.refresh()
                privacy?.refresh()
            }
            // Optional presenters are called through safe calls, so a section whose presenter was
            // not supplied refreshes nothing.
            SettingsSection.TYPES -> customizations?.reload()
            SettingsSection.INSIGHTS -> insights?.refresh()
            SettingsSection.MEMORY -> memory?.reload()
            // The template list and a template group both reload the same presenter, so moving
            // from the list into a group changes the key and reloads again.
            SettingsSection.NOTE_TEMPLATES,
            SettingsSection.NOTE_TEMPLATE_GROUP,
            -> templates?.reload()
            // These sections have nothing to refresh on entry; they read SettingsUiState,
            // presenter properties or slot content supplied by the host.
            SettingsSection.AI,
            SettingsSection.PROVIDERS,
            SettingsSection.SKILLS,
            SettingsSection.AGENTS,
            SettingsSection.ACCOUNTS,
            SettingsSection.SUBSCRIPTION,
            SettingsSection.AUDIT,
            SettingsSection.SECURITY,
            SettingsSection.ABOUT,
            SettingsSection.CREDITS,
            -> Unit
        }
    }

    // Read during composition and passed to every sidebar row as emphasized, so a change in window
    // focus recomposes the rows with the new value.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // TrackedScreen is given state.section.screen, so every section, nested ones such as
    // NOTE_TEMPLATE_GROUP and CREDITS included, carries its own screen id.
    TrackedScreen(state.section.screen) {
        // Arguments are positional and must follow SettingsPaneContent's parameter order;
        // translucent and windowFocused are both Boolean, so swapping them would still compile.
        SettingsPaneContent(
            modifier,
            voices,
            agents,
            accounts,
            customizations,
            templates,
            translucent,
            c,
            titleBar,
            presenter,
            state,
            windowFocused,
            recording,
            permissions,
            speech,
            insights,
            memory,
            subscription,
            data,
            timeFormat,
            privacy,
            audit,
            security,
            backup,
            notePin,
            agentNames,
            speechState,
            dataState,
            permissionsState,
        )
    }
}

/** Renders the settings window: a focusable sidebar of sections on a floating panel
 *  beside a content column for the selected section, with the pane's sheets on top.
 *
 * The `when` over [SettingsSection] has no `else` arm: adding a section breaks the
 * build until a pane is supplied. */
@Suppress("LongParameterList")
@Composable
private fun SettingsPaneContent(
    modifier: Modifier,
    voices: VoiceProfilesPresenter?,
    agents: AgentsPresenter?,
    accounts: AccountsPresenter?,
    customizations: CustomizationsPresenter?,
    templates: NoteTemplatesPresenter?,
    translucent: Boolean,
    c: MacPalette,
    titleBar: Dp,
    presenter: SettingsPresenter,
    state: SettingsUiState,
    windowFocused: Boolean,
    recording: RecordingSettingsPresenter,
    permissions: PermissionsPresenter,
    speech: SpeechModelsPresenter,
    insights: InsightsPresenter?,
    memory: MemoryPresenter?,
    subscription: (@Composable () -> Unit)?,
    data: DataPresenter,
    timeFormat: TimeFormat,
    privacy: PrivacyPresenter?,
    audit: (@Composable (@Composable () -> Unit) -> Unit)?,
    security: PinFormPresenter?,
    backup: BackupPresenter?,
    notePin: NotePinPresenter?,
    agentNames: Map<Long, String>,
    speechState: SpeechModelsUiState,
    dataState: DataUiState,
    permissionsState: PermissionsUiState,
) {

    // The Box stacks the sheets composed after the Row above the sidebar and detail column, in
    // declaration order, so a later sheet draws above an earlier one.
    Box(modifier.fillMaxSize()) {
        // The sidebar runs the full height; while a title bar is shown it keeps
        // room above its list for the traffic lights.
        Row(Modifier.fillMaxSize()) {
            // The sidebar has a fixed width and full height; floatingPanel receives
            // PanelInsets.Start, the translucent flag and the window background colour.
            Column(
                Modifier.width(SettingsSidebarWidth).fillMaxHeight()
                    .floatingPanel(
                        PanelInsets.Start,
                        translucent,
                        c.windowBackground,
                    )
            ) {
                // Example: titleBar = 28.dp gives a 40.dp spacer above the list, while titleBar =
                // 0.dp gives none.
                Spacer(
                    Modifier.height(if (titleBar > 0.dp) SettingsLightsHeight else 0.dp))
                // The list takes the height left under the spacer and is focusable;
                // remember(presenter) builds one SettingsPaneKeyHandler per presenter instead of
                // one per recomposition.
                Column(
                    Modifier.fillMaxWidth().weight(1f)
                        .accessibilityList(SettingsStrings.SECTIONS)
                        .focusable()
                        .onPreviewKeyEvent(remember(presenter) { SettingsPaneKeyHandler(presenter) })
                        .padding(vertical = 10.dp, horizontal = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A row counts as chosen when state.section.root equals the entry, so a
                    // section whose root is a sidebar entry keeps that entry highlighted.
                    state.sidebar.forEach { entry ->
                        val chosen = state.section.root == entry
                        // Clicking calls presenter.select with the entry; the new state then
                        // recomposes both this list and the detail column.
                        ListRow(
                            chosen,
                            { presenter.select(entry) },
                            emphasized = windowFocused,
                            element = ElementId.SETTINGS_SECTION,
                        ) {
                            SectionRowContent(entry)
                        }
                    }
                }
            }
            // The detail column takes the width left after the sidebar and paints the window
            // background itself.
            Column(
                Modifier.weight(1f).fillMaxHeight().background(c.windowBackground)
            ) {
                // The PanelInsets.Gap top padding applies only when titleBar is positive. The
                // fixed header height is measured after that padding, and the horizontal insets
                // sit inside it.
                Row(
                    Modifier.fillMaxWidth()
                        .padding(top = if (titleBar > 0.dp) PanelInsets.Gap else 0.dp)
                        .height(SettingsHeaderHeight)
                        .padding(start = 26.dp, end = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button appears only for sections that have a parent, and its click
                    // is handed to presenter.back.
                    if (state.section.parent != null) {
                        ToolbarButton(
                            glyph = Glyph.CHEVRON_LEFT,
                            label = SettingsStrings.BACK,
                            onClick = presenter::back,
                            modifier = Modifier.testTag("settings-back"),
                            element = ElementId.SETTINGS_BACK,
                        )
                    }
                    // A browsed template group names the header instead of the section.
                    val browsing = templates?.state?.collectAsState()?.value?.browsing
                    // Example: section NOTE_TEMPLATE_GROUP with browsing null falls back to the
                    // shared templates title. Any other section ignores browsing entirely.
                    val heading = if (state.section == SettingsSection.NOTE_TEMPLATE_GROUP && browsing != null) browsing
                    else title(state.section)
                    // maxLines = 1 keeps a long group name or title to one line inside the
                    // fixed-height header.
                    Heading(
                        heading,
                        Mac.type.headline,
                        modifier = Modifier.testTag("settings-title"),
                        maxLines = 1,
                    )
                }
                // The body box fills the rest of the column below the header, and each section
                // composes into it.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // brief wraps the sharing log once, so the same composable can be handed
                    // either to the privacy section or to the audit slot.
                    val brief: @Composable () -> Unit = {
                        SharingLogHost(timeFormat, agentNames, presenter, state)
                    }
                    // Each arm composes one body. Arms for optional presenters use let, so when
                    // that presenter is null the box stays empty.
                    when (state.section) {
                        SettingsSection.RECORDING -> RecordingSection(recording)
                        SettingsSection.PERMISSIONS -> PermissionsSection(permissions)
                        SettingsSection.SPEECH_MODELS -> SpeechModelsSection(speechState, speech)
                        // AI, Providers and Skills are driven by the settings presenter and its
                        // state rather than by a presenter of their own.
                        SettingsSection.AI -> AiHub(presenter)
                        SettingsSection.PROVIDERS -> Providers(state, presenter)
                        SettingsSection.SKILLS -> Skills(state, presenter)
                        SettingsSection.TYPES -> customizations?.let { c -> CustomizationsSection(c) }
                        // Agents and Insights receive a callback that selects PROVIDERS, letting
                        // those sections send the user to the provider list.
                        SettingsSection.AGENTS -> agents?.let { a -> AgentsSection(a) { presenter.select(SettingsSection.PROVIDERS) } }
                        SettingsSection.INSIGHTS -> insights?.let { i ->
                            InsightsSection(i) {
                                presenter.select(SettingsSection.PROVIDERS)
                            }
                        }
                        SettingsSection.MEMORY -> memory?.let { m -> MemorySection(m, timeFormat) }
                        // Opening a group from the template list selects NOTE_TEMPLATE_GROUP
                        // through selectNoteTemplateGroup.
                        SettingsSection.NOTE_TEMPLATES -> templates?.let { t -> NoteTemplatesSection(t) { selectNoteTemplateGroup(presenter, it) } }
                        // If the group section is selected but nothing is being browsed, the
                        // template list is shown instead, so the page is not left empty.
                        SettingsSection.NOTE_TEMPLATE_GROUP -> templates?.let { t ->
                            if (t.state.collectAsState().value.browsing != null) {
                                NoteTemplateGroupSection(t)
                            } else {
                                NoteTemplatesSection(t) { selectNoteTemplateGroup(presenter, it) }
                            }
                        }
                        SettingsSection.ACCOUNTS -> accounts?.let { a -> AccountsSection(a) }
                        // The subscription body comes entirely from the host; without it the
                        // section is empty.
                        SettingsSection.SUBSCRIPTION -> subscription?.invoke()
                        // Without a reachable audit section, the sharing log shows inside privacy.
                        SettingsSection.PRIVACY -> PrivacySection(
                            dataState,
                            data,
                            timeFormat,
                            privacy,
                            voices,
                            if (SettingsSection.AUDIT in state.hidden || audit == null) brief else null,
                        )
                        // Example: with audit supplied and AUDIT not in state.hidden, privacy gets
                        // null and the log appears only here; if AUDIT is hidden, privacy receives
                        // brief instead.
                        SettingsSection.AUDIT -> audit?.invoke(brief)
                        SettingsSection.SECURITY -> SecuritySection(security, backup, notePin)
                        // About reaches Credits through presenter.select, so Credits is a section
                        // with its own title and screen id.
                        SettingsSection.ABOUT -> About(presenter.about) {
                            presenter.select(SettingsSection.CREDITS)
                        }
                        SettingsSection.CREDITS -> Credits(presenter.about)
                    }
                }
            }
        }
        // The provider sheets follow the settings state: a non-null draft opens the connect sheet,
        // and a non-null removing opens the remove confirmation.
        state.draft?.let { connectionDraft ->
            Scrim { AcceptProviderSheet(connectionDraft, presenter, state) }
        }
        state.removing?.let { connection ->
            Scrim { RemoveProviderSheet(connection, presenter) }
        }
        // The speech and data sheets each follow one field of their presenter's collected state
        // and stay on screen while that field is set.
        if (speechState.removing) {
            Scrim { RemoveModelsSheet(speech, speechState) }
        }
        if (dataState.confirming) {
            Scrim { EraseDataSheet(data, dataState) }
        }
        // If several of these flags are set at once, every matching sheet composes, the later ones
        // stacked above the earlier.
        if (dataState.syncConsent) {
            Scrim { EnableSyncSheet(data) }
        }
        if (dataState.deletingCloud) {
            Scrim { DeleteCloudSheet(data, dataState) }
        }
        // The revoke sheet also requires the permissions section, so a pending revoke shows
        // nothing while another section is open.
        if (state.section == SettingsSection.PERMISSIONS && permissionsState.revoking != null) {
            Scrim { OpenSystemSettingsSheet(permissions) }
        }
        // These presenters compose their own sheets; each is composed whenever its presenter is
        // supplied, whatever the current section.
        voices?.let { VoiceSheets(it) }
        agents?.let { AgentSheets(it) }
        accounts?.let { AccountSheets(it) }
        customizations?.let { CustomizationsSheets(it) }
        templates?.let { NoteTemplatesSheets(it) }
        // The retention confirmation is composed last in the Box, so it sits above every other
        // sheet.
        dataState.retentionChange?.let { retentionChange ->
            Scrim { ConfirmRetentionSheet(retentionChange, data) }
        }
    }
}

/**
 * Maps each section one-to-one onto an analytics ScreenId; the exhaustive when forces a new
 * section to pick one.
 */
val SettingsSection.screen: ScreenId get() = when (this) {
    SettingsSection.RECORDING -> ScreenId.SETTINGS_RECORDING
    SettingsSection.PERMISSIONS -> ScreenId.SETTINGS_PERMISSIONS
    SettingsSection.SPEECH_MODELS -> ScreenId.SETTINGS_SPEECH_MODELS
    SettingsSection.AI -> ScreenId.SETTINGS_AI
    SettingsSection.PROVIDERS -> ScreenId.SETTINGS_PROVIDERS
    SettingsSection.SKILLS -> ScreenId.SETTINGS_SKILLS
    SettingsSection.TYPES -> ScreenId.SETTINGS_TYPES
    SettingsSection.AGENTS -> ScreenId.SETTINGS_AGENTS
    SettingsSection.INSIGHTS -> ScreenId.SETTINGS_INSIGHTS
    SettingsSection.MEMORY -> ScreenId.SETTINGS_MEMORY
    SettingsSection.NOTE_TEMPLATES -> ScreenId.SETTINGS_NOTE_TEMPLATES
    SettingsSection.NOTE_TEMPLATE_GROUP -> ScreenId.SETTINGS_NOTE_TEMPLATE_GROUP
    SettingsSection.ACCOUNTS -> ScreenId.SETTINGS_ACCOUNTS
    SettingsSection.SUBSCRIPTION -> ScreenId.SETTINGS_SUBSCRIPTION
    SettingsSection.PRIVACY -> ScreenId.SETTINGS_PRIVACY
    SettingsSection.AUDIT -> ScreenId.SETTINGS_AUDIT
    SettingsSection.SECURITY -> ScreenId.SETTINGS_SECURITY
    SettingsSection.ABOUT -> ScreenId.SETTINGS_ABOUT
    SettingsSection.CREDITS -> ScreenId.SETTINGS_CREDITS
}

/**
 * Title for the header and for sidebar and hub rows. The template list and group share one title,
 * which the header replaces with the group name while a group is being browsed.
 */
private fun title(section: SettingsSection): String = when (section) {
    SettingsSection.RECORDING -> SettingsStrings.RECORDING
    SettingsSection.PERMISSIONS -> SettingsStrings.PERMISSIONS
    SettingsSection.SPEECH_MODELS -> SettingsStrings.SPEECH_MODELS
    SettingsSection.AI -> SettingsStrings.AI
    SettingsSection.PROVIDERS -> SettingsStrings.PROVIDERS
    SettingsSection.SKILLS -> SettingsStrings.SKILLS
    // Some titles come from a feature's own strings object rather than from SettingsStrings.
    SettingsSection.TYPES -> CustomizationsStrings.TITLE
    SettingsSection.AGENTS -> AgentsStrings.AGENTS
    SettingsSection.INSIGHTS -> InsightsStrings.TITLE
    SettingsSection.MEMORY -> MemoryStrings.TITLE
    SettingsSection.NOTE_TEMPLATES, SettingsSection.NOTE_TEMPLATE_GROUP -> NoteTemplatesStrings.TITLE
    SettingsSection.ACCOUNTS -> AccountsStrings.TITLE
    SettingsSection.SUBSCRIPTION -> SettingsStrings.SUBSCRIPTION
    SettingsSection.PRIVACY -> SettingsStrings.PRIVACY
    SettingsSection.AUDIT -> SettingsStrings.AUDIT
    SettingsSection.SECURITY -> SecuritySettingsStrings.TITLE
    SettingsSection.ABOUT -> SettingsStrings.ABOUT
    SettingsSection.CREDITS -> SettingsStrings.CREDITS
}

/**
 * Glyph for the sidebar and the AI hub. Several sections share one, for example PERMISSIONS and
 * SECURITY both use LOCK, so a glyph alone does not identify a section.
 */
private fun icon(section: SettingsSection): Glyph = when (section) {
    SettingsSection.RECORDING -> Glyph.MIC
    SettingsSection.PERMISSIONS -> Glyph.LOCK
    SettingsSection.SPEECH_MODELS -> Glyph.WAVEFORM
    SettingsSection.AI -> Glyph.SPARKLES
    SettingsSection.PROVIDERS -> Glyph.CLOUD
    SettingsSection.SKILLS -> Glyph.SPARKLES
    SettingsSection.TYPES -> Glyph.CHECKLIST
    SettingsSection.AGENTS -> Glyph.PERSON
    SettingsSection.INSIGHTS -> Glyph.QUESTION
    SettingsSection.MEMORY -> Glyph.NOTE
    SettingsSection.NOTE_TEMPLATES, SettingsSection.NOTE_TEMPLATE_GROUP -> Glyph.DOCUMENT
    SettingsSection.ACCOUNTS -> Glyph.PERSON
    SettingsSection.SUBSCRIPTION -> Glyph.RECEIPT
    SettingsSection.PRIVACY -> Glyph.HAND
    SettingsSection.AUDIT -> Glyph.EYE
    SettingsSection.SECURITY -> Glyph.LOCK
    SettingsSection.ABOUT -> Glyph.INFO
    SettingsSection.CREDITS -> Glyph.INFO
}

/**
 * Composable because it reads Mac.colors. Tints repeat too, for example pink for both AI and
 * AGENTS.
 */
@Composable private fun tint(section: SettingsSection): Color {
    val c = Mac.colors
    return when (section) {
        SettingsSection.RECORDING -> c.red
        SettingsSection.PERMISSIONS -> c.green
        SettingsSection.SPEECH_MODELS -> c.purple
        SettingsSection.AI -> c.pink
        SettingsSection.PROVIDERS -> c.teal
        SettingsSection.SKILLS -> c.orange
        SettingsSection.TYPES -> c.yellow
        SettingsSection.AGENTS -> c.pink
        SettingsSection.INSIGHTS -> c.yellow
        SettingsSection.MEMORY -> c.purple
        SettingsSection.NOTE_TEMPLATES, SettingsSection.NOTE_TEMPLATE_GROUP -> c.orange
        SettingsSection.ACCOUNTS -> c.teal
        SettingsSection.SUBSCRIPTION -> c.green
        SettingsSection.PRIVACY -> c.blue
        SettingsSection.AUDIT -> c.teal
        SettingsSection.SECURITY -> c.purple
        SettingsSection.ABOUT -> SystemGray
        SettingsSection.CREDITS -> SystemGray
    }
}

// ── AI hub ───────────────────────────────────────────────────────────────────

@Composable
private fun AiHub(presenter: SettingsPresenter) {
    // The hub page is a list of links to the AI section's children, built by AiHubContent.
    SectionPage("settings-ai") {
        AiHubContent(presenter)
    }
}

// ── Providers ────────────────────────────────────────────────────────────────

@Composable
private fun Providers(state: SettingsUiState, presenter: SettingsPresenter) {
    // The palette is read here and passed on for the colour of the hourly estimate label.
    val c = Mac.colors
    SectionPage("settings-providers") {
        ProvidersContent(presenter, state, c)
    }
}

// ── Skills ───────────────────────────────────────────────────────────────────

@Composable
private fun Skills(state: SettingsUiState, presenter: SettingsPresenter) {
    // this is SectionPage's ColumnScope receiver, handed to SkillsContent as its sectionPage
    // argument.
    SectionPage("settings-skills") {
        SkillsContent(state, presenter, this)
    }
}

// ── Names ────────────────────────────────────────────────────────────────────

@Composable
private fun Names(state: SettingsUiState, presenter: SettingsPresenter) {
    // The names switch and model picker share one form section with a header and footer;
    // NamesSection adds the rows through the FormScope receiver.
    FormSection(
        header = SettingsStrings.NAMES, footer = SettingsStrings.NAMES_DETAIL,
    ) { NamesSection(state, presenter, this) }
}

// ── Fixes ────────────────────────────────────────────────────────────────────

@Composable
private fun Fixes(state: SettingsUiState, presenter: SettingsPresenter) {
    // The sentence-repair picker gets its own form section, with rows added by FixesSection
    // through the FormScope receiver.
    FormSection(
        header = SettingsStrings.FIX, footer = SettingsStrings.FIX_DETAIL,
    ) { FixesSection(state, presenter, this) }
}

/**
 * Builds one link per child of the AI section, in the order children returns them, with the same
 * title, glyph and tint as the sidebar; clicking a link selects that child.
 */
@Composable
private fun AiHubContent(presenter: SettingsPresenter) {
    FormSection {
        for (section in SettingsSection.AI.children) {
            link(
                label = title(section),
                icon = { SidebarIcon(glyph = icon(section), tint = tint(section)) },
                onClick = { presenter.select(section) },
            )
        }
    }
}

/**
 * Lists one row per entry that providerRows builds from the presenter's slots and the state's
 * connections, with connect and remove wired to the presenter. An error line and the hourly
 * estimate follow the list when the state holds them.
 */
@Composable
private fun ColumnScope.ProvidersContent(
    presenter: SettingsPresenter,
    state: SettingsUiState,
    c: MacPalette,
) {
    // The footer switches to the on-device intro when any slot runs on device.
    val onDevice = presenter.slots.any { it.kind.onDevice }
    FormSection(
        footer = if (onDevice) SettingsStrings.PROVIDERS_INTRO_ON_DEVICE else SettingsStrings.PROVIDERS_INTRO,
    ) {
        // Rows get startAdd as a direct reference, and removal is wrapped to take a connection id;
        // presenter.balance decides whether connected rows offer a balance button.
        providerRows(presenter.slots, state.connections).forEach { row ->
            item {
                ProviderRowItem(row, presenter::startAdd, { presenter.startRemove(it) }, presenter.balance)
            }
        }
    }
    // The error line follows the provider list and shows only while providerError is non-null.
    state.providerError?.let { StatusText(kind = StatusKind.ERROR, text = it) }
    // Hourly token estimate, shown when the state carries one.
    state.hourTokens?.let { tokens ->
        Label(
            text = SettingsStrings.hourTokens(tokens),
            style = Mac.type.subheadline,
            color = c.secondaryLabel,
            modifier = Modifier.padding(horizontal = 4.dp).testTag("settings-estimate"),
        )
    }
}

/**
 * Offered when there are no models to choose, it jumps to the Providers section.
 */
@Composable
private fun RowScope.GoToProvidersButton(presenter: SettingsPresenter) {
    PushButton(
        text = SettingsStrings.GO_TO_PROVIDERS,
        onClick = { presenter.select(SettingsSection.PROVIDERS) },
        element = ElementId.GO_TO_PROVIDERS,
    )
}

/**
 * Body of the skills section; it composes no items.
 */
private fun FormScope.skillsNoOpSection() {
}

/**
 * The switch shows state.wrapUp and passes each change straight to presenter.setWrapUp.
 */
@Composable
private fun RowScope.WrapUpSwitch(state: SettingsUiState, presenter: SettingsPresenter) {
    Switch(
        checked = state.wrapUp,
        onCheckedChange = presenter::setWrapUp,
        label = SettingsStrings.WRAP_UP,
        modifier = Modifier.testTag("settings-wrap-up"),
        element = ElementId.TOGGLE_WRAP_UP,
    )
}

// Members used here that are declared elsewhere in the file:
//   private fun Skills(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun Names(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun Fixes(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun Models(state: SettingsUiState, presenter: SettingsPresenter)
//   private fun ProviderRowItem(row: ProviderRow, onConnect: (ProviderSlot) -> Unit, onRemove: ((Long) -> Unit)?, balance: Boolean)
@Composable
private fun SkillsContent(state: SettingsUiState, presenter: SettingsPresenter, sectionPage: ColumnScope) {
    // With no models there is nothing to choose, so the page shows only a footer and a button to
    // the providers section; otherwise it shows the models, names and fixes sections.
    if (state.models.isEmpty()) {
        FormSection(
            footer = SettingsStrings.NO_SKILL_MODELS,
            actions = { GoToProvidersButton(presenter) },
        ) { skillsNoOpSection() }
    } else {
        // The order here sets the page order: models, then name suggestions, then sentence fixes.
        Models(state, presenter)
        Names(state, presenter)
        Fixes(state, presenter)
    }
    // The wrap-up section follows both branches, so it appears whether or not any models exist.
    FormSection(footer = SettingsStrings.WRAP_UP_DETAIL) {
        row(SettingsStrings.WRAP_UP) { WrapUpSwitch(state, presenter) }
    }
}

/** The models as picker options behind a first entry, [default], that stands for no choice of its own. */
internal fun List<ModelOption>.picks(default: String): List<PickerOption> = listOf(PickerOption(default)) + picks()

/** Speaker-name suggestions: the switch and the model choice. */
private fun NamesSection(state: SettingsUiState, presenter: SettingsPresenter, formScope: FormScope) {
    // Adds two rows through formScope: the suggestion switch and a picker for the speaker-names
    // skill's model.
    formScope.row(SettingsStrings.NAMES_SWITCH) {
        val names = state.names
        // remember(presenter) keeps one function reference per presenter across recompositions.
        val onToggle = remember(presenter) { presenter::setNames }
        Switch(
            checked = names,
            onCheckedChange = onToggle,
            label = SettingsStrings.NAMES_SWITCH,
            modifier = Modifier.testTag("settings-names"),
            element = ElementId.TOGGLE_NAME_SUGGESTIONS,
        )
    }
    formScope.row(SettingsStrings.NAMES_MODEL) {
        // Looks up the stored model for the speaker-names skill; a missing key gives null, which
        // matches no model.
        val namesModel = state.skillModels["speaker-names"]
        // Option 0 is SAME_AS_DEFAULT and model i sits at i + 1. Example: models [A, B] with
        // stored B gives 1 + 1 = 2, while an unknown choice gives -1 + 1 = 0. onSelect reverses
        // this, and index 0 passes getOrNull(-1), which is null, to setSkillModel.
        GroupedPicker(
            label = SettingsStrings.NAMES_MODEL_DESCRIPTION,
            options = state.models.picks(SettingsStrings.SAME_AS_DEFAULT),
            selected = state.models.indexOfFirst { it.choice == namesModel } + 1,
            onSelect = remember(presenter, state) {
                { index: Int ->
                    presenter.setSkillModel("speaker-names", state.models.getOrNull(index - 1)?.choice)
                }
            },
            modifier = Modifier.testTag("settings-names-model"),
            element = ElementId.CHOOSE_NAMES_MODEL,
            values = state.models.trackedValues("default"),
        )
    }
}

/** "Fix sentences": the sentence-repair model choice. */
private fun FixesSection(state: SettingsUiState, presenter: SettingsPresenter, formScope: FormScope) {
    // Uses the same index shift as the names picker, keyed on the sentence-fix skill instead.
    formScope.row(SettingsStrings.NAMES_MODEL) {
        val fixModel = state.skillModels["sentence-fix"]
        GroupedPicker(
            label = SettingsStrings.FIX_MODEL_DESCRIPTION,
            options = state.models.picks(SettingsStrings.SAME_AS_DEFAULT),
            selected = state.models.indexOfFirst { it.choice == fixModel } + 1,
            onSelect = remember(presenter, state) {
                { index: Int ->
                    presenter.setSkillModel("sentence-fix", state.models.getOrNull(index - 1)?.choice)
                }
            },
            modifier = Modifier.testTag("settings-fix-model"),
            element = ElementId.CHOOSE_FIX_MODEL,
            values = state.models.trackedValues("default"),
        )
    }
}

/**
 * Picker rows pass a null onRemove, so they never offer removal, and balance keeps its default of
 * true.
 */
@Composable
private fun ProviderPickerRow(
    row: ProviderRow,
    onConnect: (ProviderSlot) -> Unit,
) = ProviderRowItem(row = row, onConnect = onConnect, onRemove = null)

/**
 * Unlike ProvidersContent, it takes the slots, connections and a pick callback directly rather
 * than a presenter. The footer follows the same on-device rule.
 */
@Composable
fun ProviderPicker(slots: List<ProviderSlot>, modifier: Modifier = Modifier, connections: List<StoredConnection> = emptyList(), onPick: (ProviderSlot) -> Unit) {
    // On-device providers get their own intro copy.
    val footer = if (slots.any { it.kind.onDevice } ) SettingsStrings.PROVIDERS_INTRO_ON_DEVICE else SettingsStrings.PROVIDERS_INTRO
    FormSection(
        modifier.testTag("settings-provider-picker"),
        footer = footer,
    ) {
        // providerPickerSection builds, sorts and emits the rows, one item per row.
        providerPickerSection(slots, connections, onPick)
    }
}

@Composable
private fun ProviderRowItem(row: ProviderRow, onConnect: (ProviderSlot) -> Unit, onRemove: ((Long) -> Unit)?, balance: Boolean = true) {
    // Composition locals can only be read during composition, so the handler is captured here and
    // passed down for the balance button's click.
    val uri = LocalUriHandler.current
    val connection = row.connection
    // The test tag tells unconnected rows (settings-provider) from connected ones
    // (settings-connection).
    FormRow(
        SettingsStrings.provider(row.slot),
        SettingsStrings.providerDetail(row),
        Modifier.testTag(if (connection == null) "settings-provider" else "settings-connection"),
        { providerRowLogo(row) },
    ) {
        providerRowActions(row, connection, onConnect, onRemove, balance, uri)
    }
}

@Composable
private fun Models(state: SettingsUiState, presenter: SettingsPresenter) {
    // The skill list is read during composition, and each returned skill gets its own picker row
    // after the default model row.
    val skills = presenter.skills.skills()
    FormSection(
        Modifier.testTag("settings-models"),
        footer = SettingsStrings.MODELS_INTRO,
    ) {
        modelsSection(skills, state, presenter)
    }
}

@Composable
private fun ConnectSheet(draft: ConnectionDraft, presenter: SettingsPresenter, hourTokens: Int?) {
    val c = Mac.colors
    // remember keeps one FocusRequester for the sheet's lifetime, so whichever field it is
    // attached to keeps the same requester across recompositions.
    val focus = remember { FocusRequester() }
    // Focus the first field whenever the sheet opens for a slot.
    LaunchedEffect(draft.slot) { focus.requestFocus() }
    // Sheet gets the title, a dismiss action that cancels the draft, a test tag and the button
    // row; ConnectForm fills the body.
    Sheet(
        SettingsStrings.connectTitle(draft.slot),
        presenter::cancelDraft,
        Modifier.testTag("settings-connect"),
        { connectSheetButtons(presenter, draft) },
    ) {
        ConnectForm(draft, c, presenter, focus, hourTokens)
    }
}

// Connection sheet: the endpoint and key fields, the test button with its status lines,
// and what gets sent once the connection works.
@Composable
private fun ConnectForm(
    draft: ConnectionDraft,
    c: MacPalette,
    presenter: SettingsPresenter,
    focus: FocusRequester,
    hourTokens: Int?,
) {
    Heading(SettingsStrings.connectTitle(draft.slot), Mac.type.headline)
    Label(
        SettingsStrings.keyHint(draft.slot),
        Mac.type.callout,
        c.secondaryLabel,
    )

    // A custom slot adds an endpoint field above the key field, and that field takes the initial
    // focus. Both fields run the test on submit and cancel the draft on cancel.
    if (draft.slot.custom) {
        TextInput(
            value = draft.baseUrl,
            onValueChange = presenter::setBaseUrl,
            placeholder = SettingsStrings.COMPATIBLE_PLACEHOLDER,
            description = SettingsStrings.BASE_URL,
            onCancel = presenter::cancelDraft,
            onSubmit = presenter::test,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = focus,
        )
    }
    // The key field takes the initial focus only when there is no endpoint field above it.
    TextInput(
        value = draft.key,
        onValueChange = presenter::setKey,
        description = SettingsStrings.KEY,
        secure = true,
        onCancel = presenter::cancelDraft,
        onSubmit = presenter::test,
        modifier = Modifier.fillMaxWidth(),
        focusRequester = if (draft.slot.custom) null else focus,
    )

    // Test is enabled only while draft.canTest is true, and the Testing label stays beside it
    // while draft.testing is true.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PushButton(
            SettingsStrings.TEST,
            presenter::test,
            enabled = draft.canTest,
            element = ElementId.TEST_PROVIDER,
        )
        if (draft.testing) {
            Label(SettingsStrings.TESTING, Mac.type.callout, c.secondaryLabel)
        }
    }
    // The error line appears under the button row whenever draft.error holds a message.
    draft.error?.let { StatusText(StatusKind.ERROR, it, modifier = Modifier.testTag("settings-connect-error")) }
    // After a successful test the sheet reports how many models were found, then what is sent and,
    // if known, the hourly estimate. Example: three models gives working(3).
    if (draft.tested) {
        StatusText(StatusKind.SUCCESS, SettingsStrings.working(draft.models.size))
        HorizontalDivider()
        Heading(SettingsStrings.WHAT_IS_SENT, Mac.type.headline)
        Label(
            SettingsStrings.consent(draft),
            Mac.type.callout,
            c.secondaryLabel,
        )
        hourTokens?.let { tokens ->
            Label(
                SettingsStrings.hourTokens(tokens),
                Mac.type.callout,
                c.secondaryLabel,
            )
        }
    }
}

/**
 * The provider picker's rows: built from the slots and the Apple Intelligence connections,
 * sorted, one item per row.
 */
private fun FormScope.providerPickerSection(
    slots: List<ProviderSlot>,
    connections: List<StoredConnection>,
    onConnect: (ProviderSlot) -> Unit,
) {
    // Only stored connections whose kind is APPLE_INTELLIGENCE are handed to providerRows for the
    // picker.
    val apple = connections.filter { it.kind == "APPLE_INTELLIGENCE" }
    val rows = providerRows(slots, apple)
    // sortedBy on a Boolean puts false before true, so remote providers come first and on-device
    // ones last; the sort is stable, so each group keeps the order providerRows gave it.
    for (row in rows.sortedBy { it.slot.kind.onDevice }) item { ProviderPickerRow(row, onConnect) }
}

/** The row's provider logo. */
@Composable
private fun providerRowLogo(row: ProviderRow) =
    ProviderLogo(row.slot)

/**
 * A provider's mark. The brands' logos are not shipped, so each slot gets a plain tile in a colour
 * of its own with the provider's initial on it.
 */
@Composable
private fun ProviderLogo(slot: ProviderSlot, size: Dp = 20.dp) {
    val c = Mac.colors
    // The when is exhaustive over ProviderSlot, so a new slot must be given a tile colour.
    val tile = when (slot) {
        ProviderSlot.ANTHROPIC -> c.orange
        ProviderSlot.OPENAI -> c.green
        ProviderSlot.COMPATIBLE -> c.teal
        ProviderSlot.APPLE -> c.purple
    }
    // The corner radius scales with size: the default 20.dp gives 4.8.dp corners.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.24f)).background(tile),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) keeps the first character of the provider's name, and readableOn picks a text
        // colour that contrasts with the tile.
        Label(SettingsStrings.provider(slot).take(1), Mac.type.caption, Mac.contrast.readableOn(tile))
    }
}

/** The row's trailing actions: the Apple Intelligence info, and connect, balance or remove buttons. */
@Composable
private fun RowScope.providerRowActions(
    row: ProviderRow,
    connection: StoredConnection?,
    onConnect: (ProviderSlot) -> Unit,
    onRemove: ((Long) -> Unit)?,
    balance: Boolean,
    uriHandler: UriHandler,
) {
    // On-device rows show an info icon and a Learn More button that opens the Apple Intelligence sheet.
    if (row.slot.kind.onDevice) {
        // learning is remembered per row, so the sheet opens only for the row whose button was
        // pressed and closes when the sheet's callback resets it.
        var learning by remember { mutableStateOf(false) }
        AppleIntelligenceInfoIcon()
        // remember without keys keeps the same lambdas across recompositions; they capture the
        // learning state holder rather than its current value.
        PushButton(SettingsStrings.LEARN_MORE, remember { { learning = true } }, Modifier.testTag("settings-learn-more"), element = ElementId.LEARN_APPLE_INTELLIGENCE)
        if (learning) AppleIntelligenceSheet(remember { { learning = false } })
    }
    if (connection == null) {
        // Not connected: a link to the provider's key page, if it has one, and a Connect button.
        row.slot.keysUrl?.let { url -> LinkLine("", SettingsStrings.API_KEY_LINK, url, Modifier.testTag("settings-keys-link"), element = ElementId.OPEN_API_KEYS_PAGE) }
        // On-device rows read USE_ON_MAC with a prominent button; all others read CONNECT.
        val connectLabel = if (row.slot.kind.onDevice) SettingsStrings.USE_ON_MAC else SettingsStrings.CONNECT
        // Keyed on onConnect and row, so a new row or callback rebuilds the lambda that passes
        // row.slot.
        val onConnectClick = remember(onConnect, row) { { onConnect(row.slot) } }
        PushButton(connectLabel, onConnectClick, prominent = row.slot.kind.onDevice, element = ElementId.CONNECT_PROVIDER)
    } else {
        // Connected rows get a balance button only when balance is true and the slot has a
        // billingUrl. The URL opens inside runCatching, so a failure is dropped.
        balance.let { hasBalance -> if (hasBalance) { row.slot.billingUrl?.let { url ->
            val openBalance = remember(this, uriHandler, url) { { runCatching { uriHandler.openUri(url) }.let { } } }
            PushButton(SettingsStrings.BALANCE, openBalance, element = ElementId.OPEN_BALANCE) } } }
        // The remove button exists only when onRemove is non-null, so picker rows never show it;
        // its click passes the connection's id.
        onRemove?.let { removeHandler -> val onRemoveClick = remember(onRemove, connection) { { removeHandler(connection.id) } }
        PushButton(SettingsStrings.REMOVE, onRemoveClick, destructive = true, element = ElementId.REMOVE_PROVIDER) }
    }
}

/** The default model picker; the selection falls back to the first model when the saved
 *  default isn't listed. */
@Composable
private fun RowScope.defaultModelPicker(state: SettingsUiState, presenter: SettingsPresenter) {
    // There is no default entry here, so picker indices map straight onto state.models, and
    // onSelect indexes state.models[i] without a bounds check. Example: an unlisted saved default
    // gives -1, coerced to 0, the first model.
    GroupedPicker(
        label = SettingsStrings.DEFAULT_MODEL,
        options = state.models.picks(),
        selected = state.models.indexOfFirst { it.choice == state.defaultModel }.coerceAtLeast(0),
        onSelect = remember(state, presenter) {
            { i: Int -> val c = state.models[i].choice; presenter.setDefaultModel(c.connectionId, c.modelId) }
        },
        element = ElementId.CHOOSE_DEFAULT_MODEL,
        values = state.models.trackedValues(),
    )
}

/**
 * The model picker for one skill. Index 0 is the "same as default" entry, so the
 * position of the chosen model is shifted by one (no match lands on 0).
 */
@Composable
private fun RowScope.skillModelRow(
    state: SettingsUiState,
    skill: Skill,
    presenter: SettingsPresenter,
) {
    val label = SettingsStrings.skillModel(skill.name)
    val choice = state.skillModels[skill.id]
    val options = state.models.picks(SettingsStrings.SAME_AS_DEFAULT)
    val selected = state.models.indexOfFirst { it.choice == choice } + 1
    // Keyed on state, so each new state rebuilds the callback and it reads the current model list.
    // Index 0 stores null for this skill.
    val onSkillPick: (Int) -> Unit = remember(state, skill, presenter) {
        { index -> presenter.setSkillModel(skill.id, state.models.getOrNull(index - 1)?.choice) }
    }
    GroupedPicker(
        label = label,
        options = options,
        selected = selected,
        onSelect = onSkillPick,
        element = ElementId.CHOOSE_SKILL_MODEL,
        values = state.models.trackedValues("default"),
    )
}

/**
 * The Models section: a row for the default model, then one row per skill.
 */
private fun FormScope.modelsSection(
    skills: List<Skill>,
    state: SettingsUiState,
    presenter: SettingsPresenter,
) {
    // The default model row comes first, and skill rows follow in list order, each labelled with
    // the skill's name.
    row(SettingsStrings.DEFAULT_MODEL) { defaultModelPicker(state, presenter) }
    for (skill in skills) {
        row(skill.name) { skillModelRow(state, skill, presenter) }
    }
}

/**
 * The connect sheet's cancel and accept buttons. Accept is enabled only once the
 * connection has been tested and no save is in progress.
 */
@Composable
private fun RowScope.connectSheetButtons(
    presenter: SettingsPresenter,
    draft: ConnectionDraft,
) {
    // remember(presenter) keeps each function reference stable for as long as the presenter stays
    // the same.
    PushButton(
        text = SettingsStrings.CANCEL,
        onClick = remember(presenter) { presenter::cancelDraft },
        element = ElementId.CANCEL,
    )
    // Example: tested true and saving false enables Accept; once saving starts it is disabled
    // again, so a second accept cannot begin.
    PushButton(
        text = SettingsStrings.ACCEPT,
        onClick = remember(presenter) { presenter::accept },
        prominent = true,
        enabled = draft.tested && !draft.saving,
        element = ElementId.ACCEPT_PROVIDER,
    )
}

// The remove-connection sheet, the About and Credits sections, and the bodies of some of the
// settings pane's slot contents.
@Composable
private fun ConnectSheetHost(
    draft: ConnectionDraft,
    presenter: SettingsPresenter,
    state: SettingsUiState,
) {
    // Passes the state's hourTokens so the connect form can show the estimate after a successful
    // test.
    ConnectSheet(
        draft = draft,
        presenter = presenter,
        hourTokens = state.hourTokens,
    )
}

@Composable
private fun RemoveSheet(connection: StoredConnection, presenter: SettingsPresenter) {
    // Dismissing the sheet calls cancelRemove, the same action as its Cancel button.
    Sheet(
        title = SettingsStrings.removeTitle(connection.displayName),
        onDismiss = presenter::cancelRemove,
        modifier = Modifier.testTag("settings-remove"),
    ) {
        removeSheetContent(connection, presenter)
    }
}

// ▸ ABOUT ────────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun About(
    about: AboutInfo,
    onCredits: () -> Unit,
) {
    val c = Mac.colors
    val uriHandler = LocalUriHandler.current
    // Opening a link can fail (e.g. no browser); the failure is swallowed.
    val openPrivacyPolicy = tracked(ElementId.OPEN_PRIVACY_POLICY, remember<() -> Unit>(uriHandler, about) {
        { runCatching { uriHandler.openUri(about.privacyUrl) } }
    })
    // Each URL opener is remembered against uriHandler and about and wrapped by tracked with its
    // element id; support opens about.supportUrl the same way privacy opens its URL.
    val openSupport = tracked(ElementId.OPEN_SUPPORT, remember<() -> Unit>(uriHandler, about) {
        { runCatching { uriHandler.openUri(about.supportUrl) } }
    })
    // Credits opens no URL; tracked wraps the callback that selects the Credits section.
    val openCredits = tracked(ElementId.OPEN_CREDITS, onCredits)

    // aboutPage lays out the app description and the links inside the page.
    SectionPage("settings-about") {
        aboutPage(about, c, openPrivacyPolicy, openSupport, openCredits)
    }
}

// ▸ CREDITS ──────────────────────────────────────────────────────────────────────────────────────
@Composable
private fun Credits(about: AboutInfo) {
    // The credits page lists the intro and one section per non-empty group of credits.
    SectionPage("settings-credits") {
        creditsPage(about)
    }
}

/** A sidebar row's content: the section's icon, a gap, then its title on one line. */
@Composable
private fun RowScope.SectionRowContent(section: SettingsSection) {
    // Uses the same icon, tint and title lookups as the AI hub links, so a section looks the same
    // in both lists.
    SidebarIcon(icon(section), tint(section))
    Spacer(Modifier.width(8.dp))
    Label(title(section), Mac.type.body, ListRowDefaults.label, maxLines = 1)
}

@Composable
private fun SharingLogHost(
    timeFormat: TimeFormat,
    agentNames: Map<Long, String>,
    presenter: SettingsPresenter,
    state: SettingsUiState,
) {
    // The sharing log gets the egress entries and the current filter from settings state, and
    // reports filter changes to presenter.setEgressFilter.
    SharingLog(
        state.egress,
        timeFormat,
        agentNames,
        state.egressFilter,
        presenter::setEgressFilter,
    )
}

/** A template group was opened: its page is the group section. */
private fun selectNoteTemplateGroup(presenter: SettingsPresenter, it: String) {
    // Only the section changes here; the header and body read the browsed group from the templates
    // presenter's state.
    presenter.select(SettingsSection.NOTE_TEMPLATE_GROUP)
}

// Confirmation sheets of the settings pane and their content, each opened through
// TrackedSheet so the sheet is tagged with its analytics element id.
@Composable
private fun AcceptProviderSheet(draft: ConnectionDraft, presenter: SettingsPresenter, state: SettingsUiState) {
    // Tags the connect sheet with ACCEPT_PROVIDER, the same element id as its Accept button.
    TrackedSheet(ElementId.ACCEPT_PROVIDER) { ConnectSheetHost(draft, presenter, state) }
}
@Composable
private fun RemoveProviderSheet(connection: StoredConnection, presenter: SettingsPresenter) {
    // Tags the remove confirmation with REMOVE_PROVIDER, matching its Remove button.
    TrackedSheet(ElementId.REMOVE_PROVIDER) { RemoveProviderContent(connection, presenter) }
}

@Composable
private fun RemoveProviderContent(connection: StoredConnection, presenter: SettingsPresenter) {
    RemoveSheet(connection, presenter)
}
@Composable
private fun RemoveModelsSheet(speech: SpeechModelsPresenter, speechState: SpeechModelsUiState) {
    // Adds the REMOVE_MODELS element id around the speech models' removal content.
    TrackedSheet(ElementId.REMOVE_MODELS) { RemoveModelsContent(speech, speechState) }
}

@Composable
private fun RemoveModelsContent(speech: SpeechModelsPresenter, speechState: SpeechModelsUiState) {
    // Argument order picks the overload that takes the state first. Passing (speech,
    // speechState) would resolve to the wrapper above and recurse without end.
    RemoveModelsSheet(speechState, speech)
}
@Composable
private fun EraseDataSheet(data: DataPresenter, dataState: DataUiState) {
    // Adds the ERASE_DATA element id; the content calls EraseSheet with the state first.
    TrackedSheet(ElementId.ERASE_DATA) { EraseDataContent(data, dataState) }
}

@Composable
private fun EraseDataContent(data: DataPresenter, dataState: DataUiState) {
    EraseSheet(dataState, data)
}
@Composable
private fun EnableSyncSheet(data: DataPresenter) {
    // Adds the ENABLE_SYNC element id around the sync consent content.
    TrackedSheet(ElementId.ENABLE_SYNC) { SyncContent(data) }
}

@Composable
private fun SyncContent(data: DataPresenter) {
    SyncSheet(data)
}
@Composable
private fun DeleteCloudSheet(data: DataPresenter, dataState: DataUiState) {
    // Adds the DELETE_CLOUD_COPY element id around the cloud deletion content.
    TrackedSheet(ElementId.DELETE_CLOUD_COPY) { DeleteCloudContent(data, dataState) }
}

@Composable
private fun DeleteCloudContent(data: DataPresenter, dataState: DataUiState) {
    // Argument order picks the overload that takes the state first. Passing (data,
    // dataState) would resolve to the wrapper above and recurse without end.
    DeleteCloudSheet(dataState, data)
}
@Composable
private fun OpenSystemSettingsSheet(permissions: PermissionsPresenter) {
    // Adds the OPEN_SYSTEM_SETTINGS element id around the permissions revoke content.
    TrackedSheet(ElementId.OPEN_SYSTEM_SETTINGS) { RevokePermissionsContent(permissions) }
}

@Composable
private fun RevokePermissionsContent(permissions: PermissionsPresenter) {
    PermissionsRevokeSheet(permissions)
}
@Composable
private fun ConfirmRetentionSheet(change: RetentionChange, data: DataPresenter) {
    // Adds the CONFIRM_RETENTION element id around the pending retention change.
    TrackedSheet(ElementId.CONFIRM_RETENTION) { RetentionContent(change, data) }
}

@Composable
private fun RetentionContent(change: RetentionChange, data: DataPresenter) {
    RetentionSheet(change, data)
}

/** The body of the remove-confirmation sheet. */
@Composable
private fun removeSheetContent(connection: StoredConnection, presenter: SettingsPresenter) {
    // The heading repeats the sheet's title and names the connection by its displayName.
    Heading(SettingsStrings.removeTitle(connection.displayName), style = Mac.type.headline)
    Label(SettingsStrings.REMOVE_BODY, color = Mac.colors.secondaryLabel, style = Mac.type.body)
    // Buttons align to the row's end: Cancel, then the destructive, prominent Remove that calls
    // confirmRemove.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        PushButton(
            SettingsStrings.CANCEL,
            onClick = presenter::cancelRemove,
            element = ElementId.CANCEL,
        )
        PushButton(
            SettingsStrings.REMOVE,
            onClick = presenter::confirmRemove,
            destructive = true,
            prominent = true,
            element = ElementId.REMOVE_PROVIDER,
        )
    }
}

/** About row: app name, version and intro. */
private fun FormScope.aboutItem(about: AboutInfo, c: MacPalette) {
    // One form item stacks the app name, its version and the intro at 4.dp spacing.
    item {
        FormContent {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Label(SettingsStrings.APP, style = Mac.type.title3)
                Label(SettingsStrings.version(about.version), color = c.secondaryLabel, style = Mac.type.callout)
                Label(SettingsStrings.ABOUT_INTRO, color = c.secondaryLabel, style = Mac.type.callout)
            }
        }
    }
}

/** The About links; privacy and support appear only when their URL is set. */
private fun FormScope.aboutLinks(
    about: AboutInfo,
    openPrivacy: () -> Unit,
    openSupport: () -> Unit,
    openCredits: () -> Unit,
) {
    // isNotBlank hides a link whose URL is empty or only whitespace. Credits has no URL, so its
    // link is always present.
    if (about.privacyUrl.isNotBlank()) {
        link(
            SettingsStrings.PRIVACY_POLICY,
            Modifier.testTag("settings-about-privacy-policy"),
            onClick = openPrivacy,
        )
    }
    if (about.supportUrl.isNotBlank()) {
        link(SettingsStrings.SUPPORT, Modifier.testTag("settings-about-support"), onClick = openSupport)
    }
    link(SettingsStrings.CREDITS, Modifier.testTag("settings-about-credits"), onClick = openCredits)
}

// Composables that lay out the About and Credits sections of the settings pane.
@Composable
private fun aboutPage(
    about: AboutInfo,
    c: MacPalette,
    openPrivacy: () -> Unit,
    openSupport: () -> Unit,
    openCredits: () -> Unit,
) {
    // Two sections: the app description first, then its links.
    FormSection { aboutItem(about = about, c = c) }
    FormSection { aboutLinks(about = about, openPrivacy = openPrivacy, openSupport = openSupport, openCredits = openCredits) }
}

@Composable
private fun creditsPage(
    about: AboutInfo,
) {
    // The intro sits in its own section ahead of the credit lists. Example: with no components but
    // some models and libraries, only the SPEECH_MODELS and LIBRARIES sections follow.
    FormSection {
        // Info line in the Credits section.
        item {
            FormContent {
                Label(
                    SettingsStrings.CREDITS_INTRO,
                    Mac.type.callout,
                    Mac.colors.secondaryLabel
                )
            }
        }
    }
    // Only headings that have at least one credit get a section.
    listOf(
        SettingsStrings.SPEECH_MODELS to about.models,
        SettingsStrings.COMPONENTS to about.components,
        SettingsStrings.LIBRARIES to about.libraries,
    ).filter { (_, credits) -> credits.isNotEmpty() }
        .forEach { (heading, credits) ->
            FormSection(header = heading) {
                // Each credit becomes one row titled by SettingsStrings.credit and showing
                // credit.detail, in list order.
                credits.forEach { credit ->
                    // Row content that draws nothing.
                    row(SettingsStrings.credit(credit), detail = credit.detail) {
                    }
                }
            }
        }
}
