package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.ChatEdits
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.MemoryLearning
import com.dralevo.aparte.ai.skills.SearchTerms
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.LibraryQueries
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// ── Koin singleton factories: each reads its dependencies from the Koin scope ──
private fun createGeneralChat(koinScope: Scope, holder: ParametersHolder): GeneralChat =
    GeneralChat(
        everything = koinScope.get(),
        everythingSearch = koinScope.get(),
        connections = koinScope.get(),
        settings = koinScope.get(),
        clock = koinScope.get(),
        timeFormat = koinScope.get(),
        streamer = koinScope.get<AppScope>().ui,
        chatCommands = koinScope.get<ChatCommands>(),
        chatEdits = ChatEdits(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get()),
        searchTerms = SearchTerms(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get()),
        localFiles = koinScope.get(),
        fileReader = koinScope.get(),
        queries = LibraryQueries(
            meetings = koinScope.get(), pages = koinScope.get(),
            meetingGroups = koinScope.get(), assistants = koinScope.get(),
            search = koinScope.get(), timeFormat = koinScope.get(),
            // Meeting type id -> display name, read fresh on each call
            typeNames = {
                koinScope.get<MeetingTypeSource>().types().associate { it.id to it.name }
            },
            answerAction = generalChatAnswerAction(koinScope)
        ),
        useMemory = { koinScope.get<UserMemory>().state.value.enabled },
        editAction = generalChatEditAction(koinScope),
        writeAccess = koinScope.get(),
        privateNumberScope = koinScope.get(),
        analytics = koinScope.get()
    )

/**
 * Builds MemoryLearning with every dependency resolved from the Koin scope once, at construction,
 * so later changes to those definitions do not reach an existing instance. This differs from
 * GeneralChat's lambdas, which read memory state and type names on each call. The summarizer and
 * saveAction come from helper functions given the scope rather than from Koin directly. If any
 * inferred type has no definition in the scope, Koin's get throws and no instance is created.
 */
private fun createMemoryLearning(koinScope: Scope, holder: ParametersHolder): MemoryLearning =
    MemoryLearning(
        memory = koinScope.get(),
        meetings = koinScope.get(),
        assistants = koinScope.get(),
        connections = koinScope.get(),
        settings = koinScope.get(),
        egressLog = koinScope.get(),
        vault = koinScope.get(),
        clock = koinScope.get(),
        timeFormat = koinScope.get(),
        types = koinScope.get(),
        summarizer = memoryLearningSummaryAction(koinScope),
        pageRepo = koinScope.get(),
        egressGuard = koinScope.get(),
        auditLog = koinScope.get(),
        saveAction = memoryLearningSaveAction(koinScope)
    )
