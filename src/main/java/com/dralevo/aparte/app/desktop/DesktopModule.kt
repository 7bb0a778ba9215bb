package com.dralevo.aparte.app.desktop

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.MeetingCommands
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.core.accounts.AccountClients
import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.accounts.AccountTokens
import com.dralevo.aparte.core.accounts.OAuthClient
import com.dralevo.aparte.core.accounts.SqlAccountRepository
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.VoiceChange
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.session.VoiceSave
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ChatFileRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import java.awt.Desktop
import java.net.URI
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * The desktop Koin wiring: includes the app, storage, AI, platform, presenter, account,
 * subscription and beta modules.
 */
public fun desktopModule(
    directories: AppDirectories = AppDirectories.fromSystem(),
    // Taken from the `aparte.dev` system property unless passed in.
    dev: Boolean = System.getProperty("aparte.dev") == "true",
    // Its key's sealed files, if any, go to the AI module.
    protection: DataProtection? = null,
    fake: Boolean = false,
    call: FakeCall? = null,
): Module = module {
    // Null when there is no protection or it has no key; the AI module then gets no sealed files.
    val vaultSeal: SealedFiles? = protection?.key?.files
    // Beta.on(dev, fake) is passed to both the subscription and beta modules, so the two see the
    // same beta flag for the same dev and fake values.
    includes(
        appModule(directories, dev, fake),
        storageModule(directories, protection, fake),
        aiModule(directories, vaultSeal),
        macPlatformModule(directories, dev, fake, call),
        presenterModule(directories, protection),
        accountsModule(),
        subscriptionModule(dev = dev, fake = fake, betaEnabled = Beta.on(dev, fake)),
        betaModule(Beta.on(dev, fake)),
    )
}

/** Beta surface — present only when [active]. */
public fun betaModule(active: Boolean): Module = module {
    // When inactive there is no BetaMode definition, so get<BetaMode>() fails at resolution and
    // only getOrNull() is safe to call.
    if (active) single { BetaMode() }
}

// ---- OAuth accounts ----------------------------------------------------------------------------

private fun accountsModule(): Module = module {
    single {
        AccountClients.of(
            googleId = "<google-client-id>",
            googleSecret = "<google-client-secret>",
            microsoftId = "<microsoft-client-id>",
        )
    }
    // The AuditLog and the secret store used for tokens must be defined in one of the included
    // modules, or resolution fails when these are first requested.
    single {
        OAuthClient(
            clients = get<AccountClients>(),
            audit = get<AuditLog>(),
        )
    }
    // The account tokens are kept in the secret store.
    single { AccountTokens(store = get<SecretStore>()) }
    // Bound as AccountRepository only, so SqlAccountRepository cannot be resolved by its concrete
    // type; queries run on the database dispatcher.
    single<AccountRepository> {
        SqlAccountRepository(
            driver = get<SqlDriver>(),
            dispatcher = get<DispatcherProvider>().database,
        )
    }
}

private fun appModule(directories: AppDirectories, dev: Boolean, fakeMode: Boolean): Module = module {
  // Argument order differs from the wrapper's parameters: fakeMode, then dev, then directories.
  appModuleDefinitions(fakeMode, dev, directories)
}

private fun storageModule(
    directories: AppDirectories,
    protection: DataProtection?,
    fakeMode: Boolean,
): Module = module {
  // Here protection comes first and directories last, again unlike the wrapper.
  storageModuleDefinitions(protection, fakeMode, directories)
}

private fun aiModule(directories: AppDirectories, vaultSeal: SealedFiles?): Module = module {
  aiModuleDefinitions(directories, vaultSeal)
}

private fun macPlatformModule(directories: AppDirectories, dev: Boolean, fakeMode: Boolean, fakeCall: FakeCall?): Module = module {
  // The definitions function takes fakeMode first, unlike this wrapper, so keep the argument order
  // in step when editing either.
  macPlatformModuleDefinitions(fakeMode, directories, dev, fakeCall)
}

private fun presenterModule(directories: AppDirectories, protection: DataProtection?): Module = module {
  presenterModuleDefinitions(directories, protection)
}

/**
 * Builds the [AssistantPresenter], resolving each of its dependencies from Koin.
 */
private fun Scope.assistantPresenter(): AssistantPresenter = AssistantPresenter(
    engine = get<SkillEngine>(),
    assistants = get<AssistantRepository>(),
    meetings = get<MeetingRepository>(),
    connections = get<ConnectionRepository>(),
    settings = get<SettingsStore>(),
    skills = get<SkillSource>(),
    scope = get<AppScope>().ui,
    export = get<MeetingExport>(),
    timeFormat = get<TimeFormat>(),
    agents = get<AgentRepository>(),
    meetingTypes = get<MeetingTypeSource>(),
    customizations = get<Customizations>().revision,
    insightRunner = get<InsightRunner>(),
    autoRouter = get<AutoRouter>(),
    contextNaming = get<ContextNaming>(),
    startMemoryWatch = get<MemoryWatcher>()::start,
    commands = get<MeetingCommands>(),
    localFiles = get<LocalFiles>(),
    fileReader = get<FileReader>(),
    chatFileRepository = get<ChatFileRepository>(),
    writeAccess = get<WriteAccess>(),
    analytics = get<Analytics>(),
)

// Maps a VoiceSave outcome to its analytics VoiceChange.
private val VoiceSave.change: VoiceChange
    get() = when (this) {
        // The when has no else branch, so adding a VoiceSave value stops this from compiling until
        // it is mapped here.
        VoiceSave.CREATED -> VoiceChange.CREATED
        VoiceSave.MERGED -> VoiceChange.MERGED
        VoiceSave.REFINED -> VoiceChange.REFINED
    }

// ---- Small helpers -----------------------------------------------------------------------------

// Hands a URL to the default browser; failures are ignored.
private fun openBrowserUrl(url: String) {
    // runCatching also swallows a malformed URL and the exceptions getDesktop or browse throw
    // where no desktop or browse action is available, so a failed open is silent.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
