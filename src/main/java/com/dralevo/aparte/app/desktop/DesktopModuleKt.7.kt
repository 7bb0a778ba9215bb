package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.mac.AppleTextDetector
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.ChatFileKeeper
import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.FolderMemoryContext
import com.dralevo.aparte.ai.skills.FolderMemoryLearning
import com.dralevo.aparte.ai.skills.FolderMemoryWatcher
import com.dralevo.aparte.ai.skills.FolderSources
import com.dralevo.aparte.ai.skills.MeetingCommands
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.MeetingWrapUp
import com.dralevo.aparte.ai.skills.MemoryLearning
import com.dralevo.aparte.ai.skills.PrivacyPreferences
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.ai.skills.SpeakerNaming
import com.dralevo.aparte.ai.skills.TemplateExamples
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.ContextNamingWatcher
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.WrapUpWatcher
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NoteMemoryWatcher
import org.koin.core.module.Module

// Registers the AI services as singletons with the dependency container.
private fun Module.declareAIModule(directories: AppDirectories, seal: SealedFiles) {
    single<OnDeviceAi> {
        MacAppleIntelligence()
    }

    // associateBy keeps the last scanner when two share a kind, so each kind, including null, maps
    // to exactly one scanner.
    single<Map<PiiKind?, Scannable>> {
        EgressGuard.DefaultOrder.associateBy { scannable ->
            scannable.kind
        }
    }

    single<PrivacyPreferences> {
        PrivacyPreferences(get())
    }

    single<AppleTextDetector> {
        AppleTextDetector()
    }

    // PrivacyPreferences adjusts the default kind-to-scanner map before the guard sees it. Koin
    // resolves both when this is first requested, so declaration order here does not matter.
    single<EgressGuard> {
        EgressGuard(
            scanners =
                get<PrivacyPreferences>().applyTo(
                    defaults = get<Map<PiiKind?, Scannable>>(),
                ),
        )
    }

    single<Customizations> {
        Customizations(directory = directories.privacy, seal = seal)
    }

    single<SkillSource> {
        SkillSource(skillsDir = get<AppDirectories>().skills)
    }

    single<FileReader> {
        DefaultFileReader()
    }

    single<LocalFiles> {
        LocalFiles(root = get<AppDirectories>().localFiles, fileReader = get<FileReader>())
    }

    single<ChatFileKeeper> {
        ChatFileKeeper(root = get<AppDirectories>().localFiles, fileReader = get<FileReader>())
    }

    single<MeetingTypeSource> {
        MeetingTypeSource(meetingTypesDir = get<AppDirectories>().meetingTypes)
    }

    // Skill summaries are read once, when this singleton is first created. Skills added later are
    // not listed here, unlike AutoRouter, which asks SkillSource on every call.
    single<SkillEngine> {
        SkillEngine(
            llm = get(),
            egressGuard = get(),
            localFiles = get(),
            skillFile =
                SkillEngine.SkillFile(
                    skills = get<SkillSource>().summaries(),
                ),
            fileDir = get<AppDirectories>().localFiles,
        )
    }

    // This retriever and the one in FolderMemoryWatcher are separate instances with their own
    // embedders. Only this one reports truncated embeddings, through a toast.
    single<FolderMemoryContext> {
        FolderMemoryContext(
            textRetriever =
                Retriever(
                    getDocTextOrNull = hasText@{ relativePath ->
                        val file = get<LocalFiles>().resolveInsideRootOrNull(relativePath)
                        // resolveInsideRootOrNull yields null for paths that cannot be placed
                        // under the local-files root, so such documents count as having no text.
                        if (file != null) {
                            // ifBlank turns an empty or whitespace-only document into null, so it
                            // is treated the same as a missing file.
                            DefaultFileReader()(file).text.ifBlank { null }
                        } else {
                            null
                        }
                    },
                    appleEmbedder = GuardedEmbedder(embedder = AppleEmbedder()),
                    onEmbedTruncated = {
                        postToast(
                            show =
                                PostToast(
                                    message =
                                        Res.string.folder_memory_truncated_embed
                                            .resolve(),
                                ),
                        )
                    },
                ),
            summaryStore = SummaryStore(seal = get<SealedFiles>()),
            arcStore = FolderArcStore(seal = get<SealedFiles>()),
            folderMemoryStore = FolderMemoryStore(seal = get<SealedFiles>()),
            sealedFiles = get<SealedFiles>(),
            summarize = createSummarizer(llm = get(), egressGuard = get(), fileDir = get<AppDirectories>().localFiles),
            // Epoch-millisecond clock used to judge how recent a summary is.
            now = { Clock.System.now().toEpochMilliseconds() },
            embedRecents = {
                EmbeddingVault(root = get<AppDirectories>().localFiles).item.status == MemoryStatus.KDocReady
            },
        )
    }

    single<FolderSources> {
        FolderSources(folder = get<AppDirectories>().folderMemory)
    }

    // This FolderMemoryStore is its own instance, separate from the one given to
    // FolderMemoryContext. Both are built over the same SealedFiles.
    single<FolderMemoryLearning> {
        FolderMemoryLearning(
            llm = get(),
            egressGuard = get(),
            sealedFiles = get<SealedFiles>(),
            folderMemoryStore = FolderMemoryStore(seal = get<SealedFiles>()),
            fileDir = get<AppDirectories>().localFiles,
        )
    }

    single<FolderMemoryWatcher> {
        FolderMemoryWatcher(
            folderSources = get(),
            textRetriever =
                Retriever(
                    getDocTextOrNull = hasText@{ relativePath ->
                        val file = get<LocalFiles>().resolveInsideRootOrNull(relativePath)
                        if (file != null) {
                            DefaultFileReader()(file).text.ifBlank { null }
                        } else {
                            null
                        }
                    },
                    appleEmbedder = GuardedEmbedder(embedder = AppleEmbedder()),
                    onEmbedTruncated = {},
                ),
            summaryStore = SummaryStore(seal = get<SealedFiles>()),
            arcStore = FolderArcStore(seal = get<SealedFiles>()),
            folderMemoryLearning = get(),
            documentSummariser = createSummarizer(llm = get(), egressGuard = get(), fileDir = get<AppDirectories>().localFiles),
        )
    }

    // The method reference binds to the Customizations singleton, so each call reads its current
    // snapshot.
    single<UserMemory> {
        UserMemory(
            directory = directories.memory,
            getCustomAiContext = get<Customizations>()::getSnapshot,
            sealedFiles = seal,
        )
    }

    single<DocAssist> {
        DocAssist(llm = get(), localFiles = get(), egressGuard = get(), kDocFind = get())
    }

    single<EverythingAsk> {
        EverythingAsk(llm = get(), egressGuard = get(), searcher = get(), deliverFile = get())
    }

    single<NoteMemoryWatcher> {
        NoteMemoryWatcher(
            userMemory = get(),
            llm = get(),
            egressGuard = get(),
            notesEnabledProvider = { true },
        )
    }

    single<TemplateLibrary> {
        TemplateLibrary(seal = seal, vaultDir = directories.localFiles)
    }

    single<TemplateExamples> {
        TemplateExamples(sidecar = get(), seal = get<SealedFiles>(), templates = get())
    }

    single<NoteAssistant> {
        NoteAssistant(llm = get(), egressGuard = get(), templates = get(), examples = get(), vault = get())
    }

    single<GeneralChat> {
        GeneralChat(
            llm = get(),
            localFiles = get(),
            skillEngine = get(),
            userMemory = get(),
            egressGuard = get(),
        )
    }

    single<MemoryLearning> {
        MemoryLearning(llm = get(), userMemory = get(), egressGuard = get())
    }

    single<MemoryWatcher> {
        MemoryWatcher(memoryLearning = get())
    }

    single<InsightRunner> {
        InsightRunner(llm = get(), transcript = get(), egressGuard = get())
    }

    single<MeetingWrapUp> {
        MeetingWrapUp(llm = get(), localFiles = get(), egressGuard = get(), names = get<SealedFiles>())
    }

    single<WrapUpWatcher> {
        // A skill's folder is the parent of its id. ContextNamingWatcher uses the same rule.
        WrapUpWatcher(wrapUp = get(), skillFolderOf = { id -> id.parent })
    }

    single<ContextNaming> {
        ContextNaming(llm = get(), localFiles = get(), egressGuard = get(), names = get<SealedFiles>())
    }

    single<ContextNamingWatcher> {
        ContextNamingWatcher(naming = get(), skillFolderOf = { id -> id.parent })
    }

    single<SpeakerNaming> {
        SpeakerNaming(llm = get(), localFiles = get(), egressGuard = get(), names = get<SealedFiles>())
    }

    single<SentenceFix> {
        SentenceFix(llm = get(), editing = get(), consented = { true })
    }

    single<NamingWatcher> {
        NamingWatcher(naming = get(), consented = { true })
    }

    single<InsightWatcher> {
        InsightWatcher(insights = get(), consented = { true })
    }

    // Each lambda looks up SkillSource or Preferences when it is called. Skill edits and the
    // auto-pick setting therefore apply without recreating the router.
    single<AutoRouter> {
        AutoRouter(
            router = get(),
            summaries = { dir -> get<SkillSource>().summaries(dir) },
            byName = { id -> get<SkillSource>().findNamed(id) },
            autoPickEnabled = { get<Preferences>().auto() },
        )
    }

    single<MeetingCommands> {
        // The bindings are rebuilt from preferences on every call, so changed command settings
        // apply without recreating MeetingCommands.
        MeetingCommands(
            bindings = { SkillCommandsPreference(preferences = get()).bindings() },
            fixSpeakers = get(),
        )
    }

    single<AutoAgents> {
        // Skills are looked up by trigger on every call, so the current contents of the skills
        // directory apply.
        AutoAgents(allByTrigger = { trigger -> get<SkillSource>().allByTrigger(trigger) })
    }
}
