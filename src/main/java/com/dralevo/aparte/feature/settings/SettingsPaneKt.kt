package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter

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
    // The effect below is keyed on this section, so it runs only when the section changes;
    // reselecting the open section does not refresh it again.
    val state by presenter.state.collectAsState()
    val permissionsState by permissions.state.collectAsState()
    val speechState by speech.state.collectAsState()
    val dataState by data.state.collectAsState()
    // Agents are optional; without that presenter the names fall back to an empty map instead of
    // being collected.
    val agentNames = agents?.state?.collectAsState()?.value?.names ?: emptyMap()
    val c = Mac.colors

    // Refresh whichever section just opened.
    LaunchedEffect(state.section) {
        // The branches name every section with no else, so a new section cannot compile until it
        // is given a refresh or placed in the no-op group.
        when (state.section) {
            SettingsSection.RECORDING -> recording.refresh()
            SettingsSection.PERMISSIONS -> permissions.refresh()
            SettingsSection.SPEECH_MODELS -> speech.refresh()
            // The privacy panel draws on both presenters; the required data presenter is refreshed
            // even when no privacy presenter is supplied.
            SettingsSection.PRIVACY -> {
                data.refresh()
                privacy?.refresh()
            }
            SettingsSection.TYPES -> customizations?.reload()
            SettingsSection.INSIGHTS -> insights?.refresh()
            SettingsSection.MEMORY -> memory?.reload()
            // The template list and a single group share one presenter, so opening either reloads
            // the same data.
            SettingsSection.NOTE_TEMPLATES,
            SettingsSection.NOTE_TEMPLATE_GROUP,
            -> templates?.reload()
            // These sections do no refresh on open.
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

    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Screen tracking follows the current section's screen.
    TrackedScreen(state.section.screen) {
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
