package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.ai.skills.MeetingWrapUp
import com.dralevo.aparte.ai.skills.MemoryLearning
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.ai.skills.SpeakerNaming
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.feature.meeting.ContextNamingWatcher
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.WrapUpWatcher
import kotlinx.coroutines.flow.map
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory functions that build the AI skill engines, meeting watchers and naming helpers.

// This function wires the watch that feeds MemoryLearning from the mapped session snapshot flow,
// together with the user memory's conflicts flow.
private fun memoryWatcher(
    koinScope: Scope,
    params: ParametersHolder,
) = MemoryWatcher(
    snapshots = koinScope.get<RecordingSession>().snapshot.map { it.state },
    memoryLearning = koinScope.get<MemoryLearning>(),
    scope = koinScope.get<AppScope>().scope,
    conflictQueue = koinScope.get<UserMemory>().conflicts,
)

// This function wires the engine that produces in-meeting insights from the skill engine,
// the assistant and connection repositories, the settings and the skill source.
private fun insightRunner(
    koinScope: Scope,
    params: ParametersHolder,
) = InsightRunner(
    skillEngine = koinScope.get(),
    assistantRepository = koinScope.get(),
    connections = koinScope.get(),
    store = koinScope.get(),
    scope = koinScope.get<AppScope>().scope,
    skillSource = koinScope.get<SkillSource>(),
)

// This function wires the agent that turns a saved transcript into a structured wrap-up.
private fun meetingWrapUp(
    koinScope: Scope,
    params: ParametersHolder,
) = MeetingWrapUp(
    skillEngine = koinScope.get(),
    meetingRepository = koinScope.get(),
    assistantRepository = koinScope.get(),
    connections = koinScope.get(),
    settingsStore = koinScope.get(),
    skillSource = koinScope.get<SkillSource>(),
)

// This function wires the watch that generates wrap-ups.
// It feeds MeetingWrapUp from the mapped session snapshot flow.
private fun wrapUpWatcher(
    koinScope: Scope,
    params: ParametersHolder,
) = WrapUpWatcher(
    snapshots = koinScope.get<RecordingSession>().snapshot.map { it.state },
    wrapUp = koinScope.get<MeetingWrapUp>(),
    scope = koinScope.get<AppScope>().scope,
)

// This function wires the engine that suggests a context name for a meeting.
// It bundles the repositories, settings and clocks it needs into a ContextNaming instance.
private fun contextNaming(
    koinScope: Scope,
    params: ParametersHolder,
) = ContextNaming(
    meetingRepository = koinScope.get(),
    connections = koinScope.get(),
    settingsStore = koinScope.get(),
    egressLog = koinScope.get(),
    redactors = koinScope.get(),
    clock = koinScope.get(),
    timeFormat = koinScope.get(),
    guard = koinScope.get(),
    auditLog = koinScope.get(),
)

// This function wires the watch that suggests context names.
// It derives a snapshot flow from the live session state and hands it to the namer.
private fun contextNamingWatcher(
    koinScope: Scope,
    params: ParametersHolder,
) = ContextNamingWatcher(
    snapshots = koinScope.get<RecordingSession>().snapshot.map { it.state },
    naming = koinScope.get<ContextNaming>(),
    scope = koinScope.get<AppScope>().scope,
)

// This function wires the agent that proposes names for speakers in a meeting.
// It assembles the repositories, settings and the user-memory prompt block for the naming agent.
private fun speakerNaming(
    koinScope: Scope,
    params: ParametersHolder,
) = SpeakerNaming(
    meetingRepository = koinScope.get(),
    connections = koinScope.get(),
    settingsStore = koinScope.get(),
    egressLog = koinScope.get(),
    redactors = koinScope.get(),
    clock = koinScope.get(),
    timeFormat = koinScope.get(),
    userMemoryPrompt = { koinScope.get<UserMemory>().forPrompt() },
    guard = koinScope.get(),
    auditLog = koinScope.get(),
)
