package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.floatingPanel
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter

/** Renders the settings window: a focusable sidebar of sections on a floating panel
 *  beside a content column for the selected section, with the pane's sheets on top.
 *
 * The `when` over [SettingsSection] has no `else` arm: adding a section breaks the
 * build until a pane is supplied. */
@Composable
fun SettingsPane(presenter: SettingsPresenter, modifier: Modifier = Modifier, titleBar: Dp, translucent: Boolean, recording: RecordingSettingsPresenter, permissions: PermissionsPresenter, speech: SpeechModelsPresenter, voices: VoiceProfilesPresenter? = null, insights: InsightsPresenter? = null, memory: MemoryPresenter? = null, agents: AgentsPresenter? = null, accounts: AccountsPresenter? = null, subscription: (@Composable () -> Unit)? = null, customizations: CustomizationsPresenter? = null, templates: NoteTemplatesPresenter? = null, data: DataPresenter, timeFormat: TimeFormat, privacy: PrivacyPresenter, audit: (@Composable (@Composable () -> Unit) -> Unit)? = null, security: PinFormPresenter, backup: BackupPresenter, notePin: NotePinPresenter, agentNames: Map<String, String> = java.util.Collections.emptyMap()) {
    val state by presenter.state.collectAsState()
    val permissionsState by permissions.state.collectAsState()
    val speechState by speech.state.collectAsState()
    val dataState by data.state.collectAsState()
    val c = Mac.colors
    // Read from the window, not the sidebar, so selection styling follows whether the whole window
    // is active.
    val windowFocused = LocalWindowInfo.current.isWindowFocused

    Box(modifier.fillMaxSize()) {
        // The sidebar runs the full height; while a title bar is shown it keeps
        // room above its list for the traffic lights.
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(SettingsSidebarWidth).fillMaxHeight()
                    .floatingPanel(
                        PanelInsets.start,
                        translucent,
                        c.windowBackground,
                    )
            ) {
                // The spacer collapses to zero when there is no title bar, so the list starts at
                // the top.
                Spacer(
                    Modifier.height(if (titleBar > 0.dp) SettingsLightsHeight else 0.dp))
                // The list has to be focusable for key events to reach the presenter's handler.
                Column(
                    Modifier.fillMaxWidth().weight(1f)
                        .accessibilityList(SettingsStrings.SECTIONS)
                        .focusable()
                        .onPreviewKeyEvent(presenter::onKeyEvent)
                        .padding(vertical = 10.dp, horizontal = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    state.sidebar.forEach { entry ->
                        val chosen = state.section.root == entry
                        ListRow(
                            chosen,
                            { presenter.select(entry) },
                            focused = windowFocused,
                            element = ElementId.SETTINGS_SECTION,
                        ) {
                            BasicText(title(entry))
                        }
                    }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxHeight().background(c.windowBackground)
            ) {
                Row(
                    Modifier.fillMaxWidth()
                        .padding(top = if (titleBar > 0.dp) PanelInsets.gap else 0.dp)
                        .height(SettingsHeaderHeight)
                        .padding(start = 26.dp, end = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only nested sections have a parent, so top-level panes get no back button.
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
                    // The browsed name is used only in the template group section; elsewhere a
                    // leftover browsing value is ignored.
                    val heading = if (state.section == SettingsSection.NOTE_TEMPLATE_GROUP && browsing != null) browsing
                    else title(state.section)
                    Heading(
                        heading,
                        Mac.type.headline,
                        modifier = Modifier.testTag("settings-title"),
                        maxLines = 1,
                    )
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // Built once and shared by the privacy and audit panes so both render the same
                    // sharing log.
                    val brief: @Composable () -> Unit = {
                        SharingLogSection(state, presenter, timeFormat, agentNames)
                    }
                    when (state.section) {
                        SettingsSection.RECORDING -> RecordingSection(recording)
                        SettingsSection.PERMISSIONS -> PermissionsSection(permissions)
                        SettingsSection.SPEECH_MODELS -> SpeechModelsSection(speechState, speech)
                        SettingsSection.AI -> AiHub(presenter)
                        SettingsSection.PROVIDERS -> Providers(state, presenter)
                        SettingsSection.SKILLS -> Skills(state, presenter)
                        // A section whose presenter is null renders an empty content area.
                        SettingsSection.TYPES -> customizations?.let { c -> CustomizationsSection(c) }
                        // Agents and insights both send the user to providers, since that is where
                        // connections are set up.
                        SettingsSection.AGENTS -> agents?.let { a -> AgentsSection(a) { presenter.select(SettingsSection.PROVIDERS) } }
                        SettingsSection.INSIGHTS -> insights?.let { i ->
                            InsightsSection(i) {
                                presenter.select(SettingsSection.PROVIDERS)
                            }
                        }
                        SettingsSection.MEMORY -> memory?.let { m -> MemorySection(m, timeFormat) }
                        SettingsSection.NOTE_TEMPLATES -> templates?.let { t -> NoteTemplatesSection(t) { id -> presenter.onChooseNoteTemplate(id) } }
                        // With no group being browsed, this section falls back to the full
                        // template list rather than an empty pane.
                        SettingsSection.NOTE_TEMPLATE_GROUP -> templates?.let { t ->
                            if (t.state.collectAsState().value.browsing != null) {
                                NoteTemplateGroupSection(t)
                            } else {
                                NoteTemplatesSection(t) { id -> presenter.onChooseNoteTemplate(id) }
                            }
                        }
                        SettingsSection.ACCOUNTS -> accounts?.let { a -> AccountsSection(a) }
                        // Subscription content is supplied as a composable; without one the pane
                        // stays blank.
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
                        SettingsSection.AUDIT -> audit?.invoke(brief)
                        SettingsSection.SECURITY -> SecuritySection(security, backup, notePin)
                        // Credits are reached only from About, which selects that section on
                        // request.
                        SettingsSection.ABOUT -> About(presenter.about) {
                            presenter.select(SettingsSection.CREDITS)
                        }
                        SettingsSection.CREDITS -> Credits(presenter.about)
                    }
                }
            }
        }
        // Sheets are drawn after the content and in this order, so a later sheet sits above an
        // earlier one when both are open.
        state.draft?.let { connectionDraft ->
            Scrim { ConnectionSheet(connectionDraft, presenter, state) }
        }
        state.removing?.let { connection ->
            Scrim { RemoveConnectionSheet(connection, presenter) }
        }
        if (speechState.removing) {
            Scrim { RemoveSpeechModelSheet(speech, speechState) }
        }
        if (dataState.confirming) {
            Scrim { ResetSheet(data, dataState) }
        }
        if (dataState.syncConsent) {
            Scrim { SyncConsentSheet(data) }
        }
        if (dataState.deletingCloud) {
            Scrim { ResetCloudSheet(data, dataState) }
        }
        // The revoke sheet only shows on the permissions pane; a pending revoke stays in the
        // permissions state while another section is open and reappears on return.
        if (state.section == SettingsSection.PERMISSIONS && permissionsState.revoking != null) {
            Scrim { RevokeSheet(permissions) }
        }
        // These presenters draw their own sheets regardless of the selected section; a missing
        // presenter simply has none.
        voices?.let { VoiceSheets(it) }
        agents?.let { AgentSheets(it) }
        accounts?.let { AccountSheets(it) }
        customizations?.let { CustomizationsSheets(it) }
        templates?.let { NoteTemplatesSheets(it) }
        dataState.retentionChange?.let { retentionChange ->
            Scrim { RetentionChangeSheet(retentionChange, data) }
        }
    }
}
