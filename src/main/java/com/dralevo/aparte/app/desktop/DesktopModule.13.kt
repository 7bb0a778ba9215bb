package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.PromptCatalog
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.audit.SourceSweeper
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingReader
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditSettingsPresenter
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.settings.AssistEditor
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.licensing.Subscriptions
import java.awt.Desktop
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

fun presenterModule(directories: AppDirectories): Module = module {
    single {
        val memory = get<UserMemory>()
        MemoryPresenter(
            memory = memory,
            connections = get(),
            ui = get<AppScope>().ui,
            openMemoryFolder = {
                // Open the memory folder in the OS file manager, creating it first if missing.
                directories.memory.mkdirs()
                Desktop.getDesktop().open(directories.memory)
            },
            assist = AssistEditor(
                assist = get<DocAssist>(),
                connections = get(),
                settings = get(),
                ui = get<AppScope>().ui,
                localFiles = get(),
                fileReader = get(),
                analytics = get(),
            ),
        )
    }
    // Distinct-qualifier companions so the meeting panel's "Ask" box and the
    // quick-record (⌘⌥M) overlay each get their OWN state machine + streaming
    // Job instead of racing the other on one singleton.
    single(named(AssistantSurface.Meeting)) { assistantPresenter(this) }
    // This is the same builder as the line above. Only the qualifier differs, and that alone makes
    // Koin keep a second, separate instance.
    single(named(AssistantSurface.QuickRecord)) { assistantPresenter(this) }
    single {
        SettingsPresenter(
            connections = get(),
            egressLog = get(),
            settings = get(),
            search = get(),
            secrets = get(),
            transcription = get(),
            clock = get(),
            ui = get<AppScope>().ui,
            appInfo = AppAbout.info(),
            // On desktop the calendar connection rides the shared feature flag.
            calendarEnabled =
                get<FeatureFlags>().observe(FeatureFlag.CALENDAR),
            balance = DesktopFlags.balance(),
            // True only when a Subscriptions binding is available in the scope.
            hostedSelfHost = getOrNull<Subscriptions>() != null,
            assistantConnectionScoped = true,
            analytics = get(),
        )
    }
    // Re-sweeps the audit sources whenever meetings, pages or meeting groups change.
    single {
        val meetings = get<MeetingReader>()
        val pages = get<PageRepository>()
        // A source id counts as still present if a meeting, a page or a meeting group has it. The
        // lookups stop at the first hit, so meetings are checked first, then pages, then groups.
        SourceSweeper(
            audit = get(),
            check = { sourceId ->
                meetings.getMeeting(sourceId) != null ||
                    pages.get(sourceId) != null ||
                    get<MeetingGroupRepository>().getGroup(sourceId) != null
            },
        ).also {
            // Watching starts as soon as this singleton is first resolved. It runs on the app-wide
            // scope, so it outlives any UI scope.
            it.watch(
                get<AppScope>().scope,
                listOf(
                    meetings.observeMeetings(),
                    pages.observe(),
                    get<MeetingGroupRepository>().observeGroups(),
                ),
            )
        }
    }
    single {
        // The watcher is bound to the app-wide scope rather than the UI scope, so it lives as long
        // as the application.
        AuditWatcher(appScope = get<AppScope>().scope, audit = get())
    }
    single {
        // The window lookup sits inside the lambda, so AppWindows is resolved when the action
        // runs, not when this presenter is built.
        AuditSettingsPresenter(
            audit = get(),
            scope = get<AppScope>().ui,
            openAuditWindow = { get<AppWindows>().openAudit() },
            exportCsv = DesktopAuditExport(get(), "1.0.2"),
            clock = get<WallClock>()::now,
        )
    }
    single {
        // Passing clock::now rather than a value gives the browser a fresh time reading on every
        // call.
        val clock = get<WallClock>()
        AuditBrowser(
            get(),
            get<AppScope>().ui,
            clock::now,
            PromptCatalog(get<SkillSource>(), get<MeetingTypeSource>()),
        )
    }
    single {
        // No "open folder in OS file manager" action here — the Memory card's
        // own "Open folder" button already covers the memory folder.
        FolderMemoryBrowser(
            repository = get(),
            groups = get(),
            scope = get<AppScope>().ui,
        )
    }
}
