package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.CustomKind
import com.dralevo.aparte.app.desktop.mac.MacNoteAudio
import com.dralevo.aparte.app.desktop.mac.MacNotePrinter
import com.dralevo.aparte.app.desktop.mac.MacTextEditor
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.feature.notes.NoteAttachments
import com.dralevo.aparte.feature.notes.NoteImports
import com.dralevo.aparte.feature.notes.NoteMemoryWatcher
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.AssistEditor
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.InsightsPresenter

import java.awt.Desktop
import java.io.File
import org.koin.core.module.Module

// Koin definitions that build the desktop presenters, plus the helper that opens the
// customization folders.
private fun Module.notePresenter() = single {
    // Resolved once, because single keeps one presenter; the bound watcher::watch reference keeps
    // this watcher alive.
    val watcher = get<NoteMemoryWatcher>()
    val markdown = get<PageImports>()
    // Imports files into notes through the page importer.
    val imports = object : NoteImports {
        override suspend fun importFiles(files: List<File>) = markdown.importFiles(files)
    }
    NotePresenter(
        pages = get(),
        clock = get(),
        actionDispatcher = get<AppScope>().ui,
        attachments = get(),
        reanalysis = get(),
        watchFileChanges = watcher::watch,
        locks = get(),
        imports = imports,
        printer = MacNotePrinter(DesktopNotePrinter()),
        export = DesktopNoteExport(),
        // Audio recording is only available with the desktop attachment store.
        audio = (get<NoteAttachments>() as? DesktopNoteAttachments)?.let { MacNoteAudio(it::saveRecording) },
        writeAccess = get(),
        settings = get(),
        analytics = get(),
    )
}

/**
 * Assistant edits go to an "assistants" folder under directories.editing.
 */
private fun Module.agentsPresenter(directories: AppDirectories) = single {
    AgentsPresenter(
        repository = get(),
        connections = get(),
        skillSource = get(),
        clock = get(),
        actionDispatcher = get<AppScope>().ui,
        fileEditor = MacTextEditor(File(directories.editing, "assistants")),
        editor = AssistEditor(get(), get(), get(), get<AppScope>().ui, get(), get(), get()),
        analytics = get(),
    )
}

/**
 * Actions run on the AppScope UI dispatcher, like the other presenters.
 */
private fun Module.insightsPresenter() = single {
    InsightsPresenter(
        connections = get(),
        settings = get(),
        meetings = get(),
        actionDispatcher = get<AppScope>().ui,
    )
}

/** Creates the folder if needed and opens it in the OS file manager. */
private fun openCustomizationDir(directories: AppDirectories, kind: CustomKind) {
    // Every kind other than SKILL opens the meeting-types folder.
    val dir = if (kind == CustomKind.SKILL) directories.skills else directories.meetingTypes
    // Desktop.open rejects a path that does not exist, so the folder is created first; mkdirs
    // returning false for an existing folder is ignored.
    dir.mkdirs()
    Desktop.getDesktop().open(dir)
}

/**
 * Edits go to a "skills" folder under directories.editing, which need not be directories.skills
 * opened by onOpen.
 */
private fun Module.customizationsPresenter(directories: AppDirectories) = single {
    // Each presenter builds its own AssistEditor, so agents and customizations never share one.
    CustomizationsPresenter(
        customizations = get(),
        actionDispatcher = get<AppScope>().ui,
        fileEditor = MacTextEditor(File(directories.editing, "skills")),
        editor = AssistEditor(get(), get(), get(), get<AppScope>().ui, get(), get(), get()),
        analytics = get(),
        onOpen = { kind -> openCustomizationDir(directories, kind) },
    )
}
