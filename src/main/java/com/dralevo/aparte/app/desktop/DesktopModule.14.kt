package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.skills.AuditChat
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.settings.DataPresenter
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.VoiceProfilesPresenter
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Presenter singletons for the desktop app. When protection is null, the wipe skips every vault
 * step but still clears the other stores.
 */
fun presenterModule(
    directories: AppDirectories,
    protection: DataProtection?,
): Module = module {
    // Each single is built once per Koin container, so every screen shares one presenter and the
    // ui from AppScope.
    single {
        AuditChatPresenter(
            AuditChat(get(), get(), get(), get(), get(), get<WallClock>(), get<EgressGuard>(), get()),
            get(),
            get<AppScope>().ui,
            get(),
        )
    }

    single {
        RecordingSettingsPresenter(get(), get(), get<AppScope>().ui)
    }

    single {
        SpeechModelsPresenter(get(), get(), get(), get<AppScope>().ui, get(), get())
    }
    single {
        DataPresenter(
            folder = DesktopDataFolder(directories),
            data = get(),
            connections = get(),
            secrets = get(),
            models = get(),
            meetings = get(),
            recorder = get(),
            ui = get<AppScope>().ui,
            wipe = {
                if (protection != null) {
                    // Each vault step sits in runCatching so that a failure in one still lets the
                    // rest of the wipe run. Touch ID is turned off before the vault is erased.
                    runCatching { MacTouchId.disable(protection.vault) }
                    runCatching { protection.vault.eraseAll(protection.key.bytes) }
                    (get<SecurityControl>() as? AuditedSecurity)?.delegate?.let { (it as? VaultSecurity)?.refresh() }
                }
                get<AuditLog>().record(AuditRecords.security("erased_all", "done"))
                get<AppScope>().scope.launch {
                    // Launched on the app scope rather than awaited, so wipe returns before the
                    // personas and voice data are gone.
                    discardCustomPersonas()
                    voiceGroup { runCatching { eraseAll() } }
                }
                OpenedCopies.clear()
                get<Customizations>().eraseAll()
                get<TemplateLibrary>().eraseAll()
                get<PageRepository>().eraseFiles()
                // The assistant's memory of the person it helps.
                val memory = get<UserMemory>()
                memory.clear()
                get<AppScope>().ui.launch { runCatching { memory.eraseRemote() } }
                get<OnboardingPresenter>().restart()
            },
            retention = get(),
            sync = get(),
            onChanged = { get<RecordingDefaults>().installLocalEgress() },
            onSyncApplied = { get<RecordingDefaults>().onSyncApplied() },
            voiceProfiles = get(),
            analytics = get(),
        )
    }
    single {
        VoiceProfilesPresenter(get(), get<AppScope>().ui, get())
    }
}
