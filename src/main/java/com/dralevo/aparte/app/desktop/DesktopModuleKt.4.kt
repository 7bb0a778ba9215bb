package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.skills.ChatEdits
import com.dralevo.aparte.ai.skills.ChatFileKeeper
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.ai.skills.SearchTerms
import com.dralevo.aparte.ai.skills.TemplateExamples
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.endedMeetings
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NoteChatRepository
import com.dralevo.aparte.core.storage.PrivateNumberScope
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.notes.EverythingSearch
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NoteAttachments
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteTranscripts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import org.koin.core.scope.Scope

// Note-template library backed by the sealed template folder on disk.
private fun desktopTemplateFolder(directories: AppDirectories, seal: SealedFiles): TemplateLibrary =
    TemplateLibrary(DiskFolder(directories.noteTemplates, seal))

/**
 * Both collaborators are resolved from the same Koin scope, so the examples read the templates and
 * settings registered there rather than fresh copies.
 */
private fun Scope.templateExamples(): TemplateExamples =
    TemplateExamples(get<TemplateLibrary>(), get<SettingsStore>())

/**
 * Arguments are positional and must follow the NoteAssistant constructor order. NoteTranscripts,
 * ChatEdits and SearchTerms are built here rather than fetched, so each call creates new instances
 * of them. The untyped get() inside SearchTerms resolves through the parameter type Kotlin infers
 * at that position. Background work gets Dispatchers.Default, while UI work uses the app scope's
 * ui member. The ended-meetings source takes only each snapshot's state.
 */
private fun Scope.noteAssistant(): NoteAssistant =
    NoteAssistant(
        get<NotePresenter>(),
        get<DocAssist>(),
        get<EverythingAsk>(),
        get<EverythingSearch>(),
        get<ConnectionRepository>(),
        get<SettingsStore>(),
        get<WallClock>(),
        get<TimeFormat>(),
        get<AppScope>().ui,
        get<NoteAttachments>(),
        get<TemplateLibrary>(),
        // The app command runner is the registered ChatCommands instance.
        get<ChatCommands>(),
        NoteTranscripts(get<MeetingRepository>()),
        ChatEdits(
            get<DocAssist>(),
            get<UserMemory>(),
            get<Customizations>(),
            get<AgentRepository>(),
            get<TemplateLibrary>(),
            get<WallClock>(),
        ),
        get<NoteChatRepository>(),
        SearchTerms(
            get<EgressLog>(),
            get(),
            get<WallClock>(),
            get<EgressGuard>(),
            get<AuditLog>(),
        ),
        Dispatchers.Default,
        get<FileReader>(),
        get<ChatFileKeeper>(),
        get<WriteAccess>(),
        // Meetings that finished, derived from the recording session's snapshots.
        endedMeetings(get<RecordingSession>().snapshot.map { it.state }),
        get<PrivateNumberScope>(),
        get<Analytics>(),
    )
