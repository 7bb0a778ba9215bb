package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppCommandRunner
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.MeetingCommands
import com.dralevo.aparte.ai.skills.RoutePolicy
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.NamingWatcher
import kotlinx.coroutines.flow.map

// Koin factories for the AI services registered in aiModule.

private fun org.koin.core.scope.Scope.createSentenceFix(): SentenceFix =
    SentenceFix(
        meetings = get(),
        connections = get(),
        settings = get(),
        egress = get(),
        egressPaths = get(),
        clock = get(),
        timeFormatter = get(),
        channels = get(),
        userContext = { get<UserMemory>().forPrompt() },
        guard = get(),
        audit = get(),
    )

/**
 * Each snapshot emission is reduced to its meetingId. map does not drop repeats, so an unchanged
 * id is emitted again, and the mapping runs only while something collects the flow.
 */
private fun org.koin.core.scope.Scope.createNamingWatcher(): NamingWatcher =
    NamingWatcher(
        snapshot = get<RecordingSession>().snapshot.map { it.meetingId },
        naming = get(),
        meetings = get(),
        appScope = get<AppScope>().scope,
    )

/**
 * Same meetingId projection as NamingWatcher, built as a separate flow for this watcher.
 */
private fun org.koin.core.scope.Scope.createInsightWatcher(): InsightWatcher =
    InsightWatcher(
        snapshot = get<RecordingSession>().snapshot.map { it.meetingId },
        meetings = get(),
        settings = get(),
        runner = get(),
        clock = get(),
        appScope = get<AppScope>().scope,
    )

private fun org.koin.core.scope.Scope.createAutoRouter(): AutoRouter =
    AutoRouter(
        meetings = get(),
        egress = get(),
        egressPaths = get(),
        clock = get(),
        timeFormatter = get(),
        guard = get(),
        audit = get(),
    )

/**
 * The resolved ChatCommands must also implement AppCommandRunner; otherwise this cast throws
 * ClassCastException when MeetingCommands is created.
 */
private fun org.koin.core.scope.Scope.createMeetingCommands(): MeetingCommands =
    MeetingCommands(
        assistant = get(),
        meetings = get(),
        egress = get(),
        egressPaths = get(),
        commands = get<ChatCommands>() as AppCommandRunner,
        clock = get(),
        timeFormatter = get(),
        guard = get(),
        fileKeeper = get(),
        audit = get(),
        analytics = get(),
    )

/**
 * Unlike the watchers, this receives the whole snapshot. RoutePolicy is constructed here rather
 * than resolved, so each creation gets a new instance.
 */
private fun org.koin.core.scope.Scope.createAutoAgents(): AutoAgents =
    AutoAgents(
        snapshot = get<RecordingSession>().snapshot,
        agents = get(),
        connections = get(),
        settings = get(),
        router = get(),
        skillEngine = get(),
        policy = RoutePolicy(get()),
        appScope = get<AppScope>().scope,
    )
