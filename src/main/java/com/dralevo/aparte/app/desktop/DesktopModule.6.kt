package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.anthropic.AuditedAnthropicHttp
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.mac.AppleTextDetector
import com.dralevo.aparte.ai.skills.ChatFileKeeper
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.FolderMemoryContext
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.PrivacyPreferences
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.app.desktop.mac.IntelligenceNative
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.Dispatchers
import org.koin.core.scope.Scope

// Koin factory functions for the desktop app's AI, privacy, skill, file and folder-memory services.
internal fun provideOnDeviceAi(scope: Scope): OnDeviceAi = OnDeviceAi.detect { IntelligenceNative.model() }

/**
 * Maps each provider kind to its provider. Apple Intelligence has an entry only when the on-device
 * AI reports a provider; otherwise it has no key at all.
 */
internal fun provideWritableProviders(scope: Scope): Map<ProviderKind, LlmProvider> {
    val access = scope.get<WriteAccess>()
    val audit = scope.get<AuditLog>()
    val real = mapOf(
        ProviderKind.ANTHROPIC to AuditedAnthropicHttp.provider(scope.get(), audit),
        ProviderKind.OPENAI_COMPATIBLE to OpenAiCompatibleProvider(scope.get(), audit = audit),
    ) + listOfNotNull(scope.get<OnDeviceAi>().provider?.let { ProviderKind.APPLE_INTELLIGENCE to it })
    // Every provider, the on-device one included, is wrapped with the same writable value from
    // WriteAccess.
    return real.mapValues { (_, provider) -> WritableProvider(provider, access.writable) }
}

internal fun providePrivacyPreferences(scope: Scope): PrivacyPreferences = PrivacyPreferences(scope.get())

/**
 * The provider is looked up through the scope inside the lambda, each time the detector invokes
 * it, not when the detector is built.
 */
internal fun provideAppleTextDetector(scope: Scope): AppleTextDetector =
    AppleTextDetector { scope.get<OnDeviceAi>().provider }

/**
 * The guard checks outgoing text against the privacy preferences; Apple text detection joins it only where the
 * detector is available.
 */
internal fun provideEgressGuard(scope: Scope): EgressGuard {
    val terms = scope.get<PrivacyPreferences>()
    val detector = scope.get<AppleTextDetector>()
    // Availability is checked once, when the guard is built. If it is false, the list is empty and
    // only the preferences apply.
    return EgressGuard(terms, listOfNotNull(detector.takeIf { it.available }))
}

/**
 * Skills and meeting types live in separate folders but share one SealedFiles.
 */
internal fun provideCustomizations(directories: AppDirectories, seal: SealedFiles): Customizations = Customizations(
    skills = DiskFolder(directories.skills, seal),
    types = DiskFolder(directories.meetingTypes, seal),
)

internal fun provideSkillSource(scope: Scope): SkillSource = scope.get<Customizations>().skills

internal fun provideFileReader(): FileReader = DesktopLocalFiles.reader()

internal fun provideLocalFiles(): LocalFiles = DesktopLocalFiles()

internal fun provideChatFileKeeper(scope: Scope): ChatFileKeeper =
    ChatFileKeeper(scope.get(), scope.get<WallClock>())

internal fun provideMeetingTypeSource(scope: Scope): MeetingTypeSource = scope.get<Customizations>().types

/**
 * The last three arguments are lambdas, so their dependencies are resolved whenever the engine
 * calls them, not at construction.
 */
internal fun provideSkillEngine(scope: Scope): SkillEngine = SkillEngine(
    meetings = scope.get(),
    assistantRepository = scope.get(),
    log = scope.get(),
    providers = scope.get(),
    clock = scope.get<WallClock>(),
    timeFormat = scope.get(),
    measurements = scope.get(),
    skillSource = scope.get(),
    typeSource = scope.get(),
    interviewPlans = scope.get(),
    io = Dispatchers.Default,
    guard = scope.get(),
    fileKeeper = scope.get(),
    auditLog = scope.get(),
    analytics = scope.get(),
    memoryContext = { scope.get<UserMemory>().forPrompt() },
    folderMemory = { meetingId -> scope.get<FolderMemoryContext>().forMeeting(meetingId) },
    pageText = { pageId -> scope.get<PageRepository>().text(pageId) },
)

internal fun provideFolderMemoryContext(scope: Scope): FolderMemoryContext {
    // These are resolved once here. isOn reads their current state on every call.
    val flags = scope.get<FeatureFlags>()
    val memory = scope.get<UserMemory>()
    return FolderMemoryContext(
        folderMemories = scope.get(),
        folders = scope.get(),
        meetings = scope.get(),
        pages = scope.get(),
        // On only while the flag is set and the user memory is both loaded and enabled.
        isOn = {
            flags.enabled(FeatureFlag.FOLDER_MEMORY) &&
                memory.state.value.let { it.loaded && it.enabled }
        },
    )
}
