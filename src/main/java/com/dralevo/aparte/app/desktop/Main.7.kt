package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsSection
import com.dralevo.aparte.feature.settings.AccountsPresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.DataPresenter
import com.dralevo.aparte.feature.settings.InsightsPresenter
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.PrivacyPresenter
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsPane
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.VoiceProfilesPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import org.koin.core.Koin

// Content builders for the audit section and the settings pane, which resolve
// their presenters from Koin and pass them on.
@Composable
private fun auditSettingsContent(
    koin: Koin,
    timeFormat: TimeFormat,
    log: (LogChip, String) -> Unit,
) {
    // Both audit presenters are resolved here rather than by the caller, so the audit section is
    // only built when the pane invokes auditContent.
    AuditSettingsSection(
        presenter = koin.get<AuditSettingsPresenter>(),
        timeFormat = timeFormat,
        chatPresenter = koin.get<AuditChatPresenter>(),
        log = log,
    )
}

/**
 * Everything except settings and subscriptionSettings is fetched from Koin, and a missing Koin
 * definition fails at composition time.
 */
@Composable
private fun settingsContent(
    settings: SettingsPresenter,
    koin: Koin,
    timeFormat: TimeFormat,
    titleBar: Dp,
    translucent: Boolean,
    subscriptionSettings: SubscriptionSettingsPresenter?,
) {
    // Each koin.get runs whenever this composable runs, so whether a presenter survives
    // recomposition depends on its Koin definition (single or factory). A null
    // subscriptionSettings passes null subscriptionContent, so the pane gets no subscription
    // section. The audit lambda takes the log callback from the pane and captures koin and
    // timeFormat.
    SettingsPane(
        settings = settings,
        recordings = koin.get<RecordingSettingsPresenter>(),
        models = koin.get<SpeechModelsPresenter>(),
        data = koin.get<DataPresenter>(),
        timeFormat = timeFormat,
        titleBar = titleBar,
        translucent = translucent,
        permissions = koin.get<PermissionsPresenter>(),
        agents = koin.get<AgentsPresenter>(),
        customizations = koin.get<CustomizationsPresenter>(),
        insights = koin.get<InsightsPresenter>(),
        memory = koin.get<MemoryPresenter>(),
        templates = koin.get<NoteTemplatesPresenter>(),
        privacy = koin.get<PrivacyPresenter>(),
        homePin = koin.get<PinFormPresenter>(),
        backupPresenter = koin.get<BackupPresenter>(),
        notePin = koin.get<NotePinPresenter>(),
        accounts = koin.get<AccountsPresenter>(),
        voiceProfiles = koin.get<VoiceProfilesPresenter>(),
        subscriptionContent = subscriptionSettings?.let { section ->
            { subscriptionSettingsContent(section, timeFormat) }
        },
        auditContent = { log -> auditSettingsContent(koin, timeFormat, log) },
    )
}
