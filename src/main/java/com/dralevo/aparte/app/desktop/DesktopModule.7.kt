package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.FolderMemoryLearning
import com.dralevo.aparte.ai.skills.FolderMemoryWatcher
import com.dralevo.aparte.ai.skills.FolderSources
import com.dralevo.aparte.ai.skills.MemoryLearning
import com.dralevo.aparte.ai.skills.MemorySplit
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.PageRepository
import kotlinx.coroutines.flow.map
import org.koin.core.module.Module
import org.koin.dsl.module

fun aiModule(directories: AppDirectories, seal: SealedFiles): Module = module {
    single {
        FolderSources(get(), get(), get(), get(), get())
    }
    single {
        // The flag is read each time the lambda runs, so turning FOLDER_MEMORY on or off takes
        // effect without rebuilding this single.
        FolderMemoryLearning(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            { get<FeatureFlags>().enabled(FeatureFlag.FOLDER_MEMORY) },
            get(),
            get(),
            MemorySplit(get(), get(), get(), get(), get(), get(), get()),
        )
    }
    // Relearns folder memory whenever meetings, pages or groups change.
    single {
        val meetings = get<MeetingRepository>()
        // Only the recording's active state is passed on, so other changes to the session snapshot
        // reach the watcher as repeated true or false values.
        FolderMemoryWatcher(
            get<FolderMemoryLearning>(),
            listOf(
                meetings.observeMeetings(),
                get<PageRepository>().observe(),
                get<MeetingGroupRepository>().observeGroups(),
            ),
            get<RecordingSession>().snapshot.map { it.isActive },
            get<AppScope>().scope,
        )
    }
    // The user's memory lives in its own sealed folder.
    single {
        UserMemory(DiskFolder(directories.memory, seal), get(), get())
    }
    single {
        // Memory is fetched through a lambda on every call, so each prompt sees what UserMemory
        // holds at that moment.
        DocAssist(
            get(),
            get(),
            get(),
            { get<UserMemory>().forPrompt() },
            get(),
            get(),
            { pageId: String -> get<PageRepository>().load(pageId) },
            get(),
        )
    }
    single {
        EverythingAsk(
            get(),
            get(),
            get(),
            { get<UserMemory>().forPrompt() },
            get(),
            get(),
            { get<FolderSources>().all() },
            get(),
        )
    }
    single {
        // The learner is resolved once here and captured by the callback.
        val learning = get<MemoryLearning>()
        NoteMemoryWatcher(get<AppScope>().scope) { noteId, text -> learning.learn(noteId, text) }
    }
}
