/*
 * Maps each assistant AppCommandCall to a desktop action and returns a Done, Failed or Choose
 * result carrying the text to speak. Recorder and view commands check the phase supplier, then
 * fire the menu callback. Library commands read a snapshot of library.state.value, resolve a
 * meeting, note or folder, and call LibraryPresenter methods. A target is resolved by an "id" arg
 * first, then by fuzzy title matching through AppCommandMatch.pick, then by what the window or
 * presenter has open. When a title matches several items, each Choose option holds a copy of the
 * call pinned with an "id" arg, so picking one runs the command again and takes the id path.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppChoice
import com.dralevo.aparte.ai.skills.AppCommand
import com.dralevo.aparte.ai.skills.AppCommandCall
import com.dralevo.aparte.ai.skills.AppCommandMatch
import com.dralevo.aparte.ai.skills.AppCommandResult
import com.dralevo.aparte.ai.skills.Matched
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.feature.library.FolderChoice
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.library.LibrarySection
import com.dralevo.aparte.feature.library.PageRow
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.settings.SettingsSection

/**
 * [CommandTarget] for the desktop shell. Library commands run against the
 * [LibraryPresenter]; recorder and view commands go through the menu.
 */
internal class DesktopCommandTarget(
    private val library: LibraryPresenter,
    /** The focused window's own state, for "this meeting". */
    private val window: MainWindowState,
    private val phase: () -> RecorderPhase,
    private val menu: (MenuCommand) -> Unit,
    private val openSettings: (SettingsSection?) -> Unit,
    private val sync: () -> Boolean,
    private val transcript: (MeetingId, copy: Boolean) -> Unit = { _, _ -> },
    /** Formats a meeting's date in choice details; optional. */
    private val format: TimeFormat? = null,
    /** Setting commands; without them changing a setting fails. */
    private val settings: SettingCommands? = null,
) : CommandTarget {

    // This when is an expression with no else branch, so the compiler requires a branch for every
    // AppCommand value; adding a command means adding a branch here.
    override fun run(call: AppCommandCall): AppCommandResult = when (call.command) {
        // Only IDLE may start; a paused recording counts as already recording.
        AppCommand.START_TRANSCRIPTION ->
            if (phase() == RecorderPhase.IDLE) menu(MenuCommand.NEW_RECORDING, CommandStrings.started())
            else AppCommandResult.Failed(CommandStrings.ALREADY_RECORDING)

        // Pause and resume both send the same PAUSE_RESUME toggle, so this phase guard is what
        // stops a pause request from resuming a paused recording.
        AppCommand.PAUSE_TRANSCRIPTION ->
            if (phase() == RecorderPhase.RECORDING) menu(MenuCommand.PAUSE_RESUME, CommandStrings.paused())
            else AppCommandResult.Failed(CommandStrings.NOT_RECORDING)

        // Mirrors the pause guard: the toggle is sent only from PAUSED, so a resume request never
        // pauses a live recording.
        AppCommand.RESUME_TRANSCRIPTION ->
            if (phase() == RecorderPhase.PAUSED) menu(MenuCommand.PAUSE_RESUME, CommandStrings.resumed())
            else AppCommandResult.Failed(CommandStrings.NOT_PAUSED)

        // ACTIVE holds both RECORDING and PAUSED, so a paused recording can be stopped too.
        AppCommand.STOP_TRANSCRIPTION ->
            if (phase() in ACTIVE) menu(MenuCommand.STOP_RECORDING, CommandStrings.stopped())
            else AppCommandResult.Failed(CommandStrings.NOT_RECORDING)

        // Goes to the private settings(String?) below: no section opens settings at the top, and
        // an unknown name fails.
        AppCommand.OPEN_SETTINGS -> settings(call.arg("section"))
        // A false from the sync callback is reported as SYNC_OFF.
        AppCommand.SYNC_NOW ->
            if (sync()) AppCommandResult.Done(CommandStrings.done(call.command))
            else AppCommandResult.Failed(CommandStrings.SYNC_OFF)

        // Falls back to NOT_READY when no SettingCommands were passed to the constructor.
        AppCommand.CHANGE_SETTING -> settings?.run(call) ?: AppCommandResult.Failed(CommandStrings.NOT_READY)

        // Search: open the search view and fill in the query if one is given.
        AppCommand.SEARCH -> {
            // The search view opens even without a query; the query is filled in only when the arg
            // exists.
            window.requestSearch()
            call.arg("query")?.let { library.query(it) }
            AppCommandResult.Done(CommandStrings.done(call.command))
        }

        // Meetings: the named one, else the one open in this window.
        AppCommand.OPEN_MEETING -> meeting(call, require = true) {
            library.select(it.id); CommandStrings.opened(it.title)
        }
        // Rename and delete only start the presenter's flow; the spoken text says the action is
        // under way.
        AppCommand.RENAME_MEETING -> meeting(call) { library.startRename(it.id); CommandStrings.renaming(it.title) }
        AppCommand.DELETE_MEETING -> meeting(call) { library.startDelete(it.id); CommandStrings.deleting(it.title) }

        // Notes.
        AppCommand.OPEN_NOTE -> note(call, require = true) {
            library.selectPage(it.id); CommandStrings.opened(it.title)
        }
        // When both are given, "folder" is used over "group".
        AppCommand.NEW_NOTE -> newNote(call.arg("title"), call.arg("folder") ?: call.arg("group"))
        AppCommand.RENAME_NOTE -> note(call) { library.startRenamePage(it.id); CommandStrings.renaming(it.title) }
        AppCommand.DELETE_NOTE -> note(call) { library.startDeletePage(it.id); CommandStrings.deleting(it.title) }

        // Folders: an optional parent, by name or path.
        AppCommand.NEW_FOLDER -> {
            val name = call.arg("name")
            // A parent that matches several folders fails with their full paths, so the user can
            // reply with a path that folder() walks unambiguously.
            val parent = call.arg("parent")?.let {
                when (val found = folder(it)) {
                    is Matched.One -> found.item.id
                    is Matched.Many -> return AppCommandResult.Failed(CommandStrings.which(found.items.map(::path)))
                    Matched.None -> return AppCommandResult.Failed(CommandStrings.noGroup(it))
                }
            }
            // Refuse when the parent can't hold another level.
            if (!library.canCreateIn(parent)) {
                return AppCommandResult.Failed(CommandStrings.TOO_DEEP)
            }
            // startNewFolder must run before confirmGroupName; without a name only the start step
            // runs.
            library.startNewFolder(parent)
            if (name != null) library.confirmGroupName(name)
            AppCommandResult.Done(CommandStrings.newGroup(name))
        }

        // Close: fails when nothing is open.
        AppCommand.CLOSE_ITEM -> {
            val state = library.state.value
            // Something counts as open if this window has a meeting or the presenter has a page or
            // a selected meeting; only then is close called.
            if (window.meeting == null && state.page == null && state.selected == null) {
                AppCommandResult.Failed(CommandStrings.NO_ITEM)
            } else {
                library.close()
                AppCommandResult.Done(CommandStrings.done(call.command))
            }
        }

        // View commands go through the menu.
        AppCommand.TOGGLE_SIDEBAR, AppCommand.TOGGLE_INFO, AppCommand.TOGGLE_MEETING_NOTES,
        AppCommand.TOGGLE_FLOATING_BAR, AppCommand.FULL_SCREEN, AppCommand.MINIMIZE,
        AppCommand.ZOOM ->
            menu(MENU.getValue(call.command), CommandStrings.done(call.command))

        // Export / copy / new note: a named meeting, else the menu for this window's meeting.
        AppCommand.EXPORT_TRANSCRIPT, AppCommand.COPY_TRANSCRIPT, AppCommand.NEW_MEETING_NOTE ->
            if (call.arg("title") != null || call.arg("id") != null) {
                // Without require, a call whose id does not parse and that has no title still
                // falls back to the current meeting.
                meeting(call) { row ->
                    when (call.command) {
                        // The Boolean passed to transcript is copy: false exports, true copies.
                        AppCommand.EXPORT_TRANSCRIPT -> transcript(row.id, false)
                        AppCommand.COPY_TRANSCRIPT -> transcript(row.id, true)
                        else -> library.newNote(row.id)
                    }
                    CommandStrings.doneFor(call.command, row.title)
                }
            } else when {
                // The menu path acts on this window's meeting, so it fails first when there is
                // none.
                window.meeting == null -> AppCommandResult.Failed(CommandStrings.NO_MEETING)
                else -> menu(MENU.getValue(call.command), CommandStrings.done(call.command))
            }

        // No desktop editor for these yet.
        AppCommand.EDIT_MEMORY, AppCommand.EDIT_SKILL, AppCommand.EDIT_TYPE,
        AppCommand.EDIT_AGENT, AppCommand.EDIT_TEMPLATE -> AppCommandResult.Failed(CommandStrings.NOT_READY)
    }

    /** Applies a menu action and reports it as done. */
    private fun menu(command: MenuCommand, spoken: String): AppCommandResult {
        // This single-argument call resolves to the constructor's (MenuCommand) -> Unit callback,
        // not to this two-argument function.
        menu(command)
        return AppCommandResult.Done(spoken)
    }

    private fun settings(section: String?): AppCommandResult {
        if (section == null) {
            openSettings(null)
            return AppCommandResult.Done(CommandStrings.settings(null))
        }
        // Hyphens become underscores and case is ignored, so "my-section" matches an entry named
        // MY_SECTION.
        val known = SettingsSection.entries.firstOrNull {
            it.name.equals(section.replace('-', '_'), ignoreCase = true)
        } ?: return AppCommandResult.Failed(CommandStrings.unknownSection(section))
        openSettings(known)
        // The spoken name is the lowercased entry name, with its underscores kept.
        return AppCommandResult.Done(CommandStrings.settings(known.name.lowercase()))
    }

    /**
     * Resolves a meeting by id, by title (asking among up to [MAX_CHOICES]
     * when the title is ambiguous), or else the one open in this window.
     */
    private fun meeting(
        call: AppCommandCall,
        require: Boolean = false,
        act: (LibraryRow) -> String,
    ): AppCommandResult {
        val query = call.arg("title")
        // distinctBy keeps the first row per id, so a meeting listed under several sections is
        // matched once.
        val all = library.state.value.sections.flatMap(LibrarySection::rows).distinctBy { it.id }
        // An id wins over a title; an id that isn't a Long is ignored and resolution goes on.
        call.arg("id")?.toLongOrNull()?.let { id ->
            val row = all.firstOrNull { it.id.value == id }
                ?: return AppCommandResult.Failed(CommandStrings.NO_MEETING)
            return AppCommandResult.Done(act(row))
        }
        // Fallback order: the window's own meeting, then the presenter's selected id looked up in
        // the flattened rows; a selected id with no row fails.
        val row = when {
            query != null -> when (val found = AppCommandMatch.pick(query, all) { it.title }) {
                is Matched.One -> found.item
                is Matched.Many -> return AppCommandResult.Choose(
                    CommandStrings.whichMeeting(),
                    found.items.take(MAX_CHOICES).map { AppChoice(it.title, detail(it), pick(call, it.id.value)) },
                )
                // A Many result becomes a Choose of at most MAX_CHOICES options, each detailed
                // with date, time and duration and pinned to its own id.
                Matched.None -> return AppCommandResult.Failed(CommandStrings.noMeeting(query))
            }
            // With require set, a missing title fails here before any fallback.
            require -> return AppCommandResult.Failed(CommandStrings.NO_MEETING)
            else -> window.meeting ?: library.state.value.selected?.let { current ->
                all.firstOrNull { it.id == current }
            } ?: return AppCommandResult.Failed(CommandStrings.NO_MEETING)
        }
        return AppCommandResult.Done(act(row))
    }

    /**
     * Resolves a note by id, by title (asking among up to [MAX_CHOICES]
     * when the title is ambiguous), or else the open page.
     */
    private fun note(
        call: AppCommandCall,
        require: Boolean = false,
        act: (PageRow) -> String,
    ): AppCommandResult {
        val query = call.arg("title")
        // Page ids are plain Longs compared directly, while meeting ids are wrapped and compared
        // through .value.
        val all = library.state.value.sections.flatMap(LibrarySection::pages).distinctBy { it.id }
        call.arg("id")?.toLongOrNull()?.let { id ->
            val row = all.firstOrNull { it.id == id }
                ?: return AppCommandResult.Failed(CommandStrings.NO_NOTE)
            return AppCommandResult.Done(act(row))
        }
        val row = when {
            query != null -> when (val found = AppCommandMatch.pick(query, all) { it.title }) {
                is Matched.One -> found.item
                is Matched.Many -> return AppCommandResult.Choose(
                    CommandStrings.whichNote(),
                    found.items.take(MAX_CHOICES).map { AppChoice(it.title, it.meta, pick(call, it.id)) },
                )
                Matched.None -> return AppCommandResult.Failed(CommandStrings.noNote(query))
            }
            // Notes have no per-window fallback; only the presenter's open page is used, and it
            // must still be among the listed pages.
            require -> return AppCommandResult.Failed(CommandStrings.NO_NOTE)
            else -> library.state.value.page
                ?.let { current -> all.firstOrNull { it.id == current } }
                ?: return AppCommandResult.Failed(CommandStrings.NO_NOTE)
        }
        return AppCommandResult.Done(act(row))
    }

    /** Date, time and duration of a meeting, for a choice's detail line. */
    private fun detail(row: LibraryRow): String =
        listOf(format?.dayMonth(row.startedAt), row.time, row.duration)
            .filter { !it.isNullOrBlank() }.joinToString(" \u00b7 ")

    /** The same command, its target pinned by id. */
    private fun pick(call: AppCommandCall, id: Long): AppCommandCall =
        call.copy(args = call.args + ("id" to id.toString()))

    // Resolves the group exactly as NEW_FOLDER resolves its parent, but runs no depth check.
    private fun newNote(title: String?, group: String?): AppCommandResult {
        val group = group?.let {
            when (val found = folder(it)) {
                is Matched.One -> found.item.id
                is Matched.Many -> return AppCommandResult.Failed(CommandStrings.which(found.items.map(::path)))
                Matched.None -> return AppCommandResult.Failed(CommandStrings.noGroup(it))
            }
        }
        // The page is always created as PageKind.PLAIN; without a title only the start step runs.
        library.startNewPage(group)
        if (title != null) library.confirmNewPage(title, PageKind.PLAIN)
        return AppCommandResult.Done(CommandStrings.newNote(title))
    }

    /** A group by name or path; "design/atlas" walks down the tree. */
    private fun folder(query: String): Matched<FolderChoice> {
        val folders = library.state.value.folders
        val parts = query.split('/').map(String::trim).filter { it.isNotEmpty() }
        // A single part matches the untrimmed query against folders at every depth, so "atlas"
        // finds a nested folder directly.
        if (parts.size <= 1) return AppCommandMatch.pick(query, folders) { it.name }
        // A path starts at the root folders; each unique hit narrows scope to that folder's
        // children, so "design/atlas" finds "design" at the root, then "atlas" among its children.
        var scope: List<FolderChoice> = folders.filter { it.parentId == null }
        var current: FolderChoice? = null
        parts.forEach { part ->
            when (val hit = AppCommandMatch.pick(part, scope) { it.name }) {
                is Matched.One -> {
                    current = hit.item
                    scope = folders.filter { it.parentId == hit.item.id }
                }
                is Matched.Many -> return hit
                Matched.None -> return Matched.None
            }
        }
        return current?.let { Matched.One(it) } ?: Matched.None
    }

    private fun path(folder: FolderChoice): String {
        // Builds the parent map once and walks up parentId links, stopping at a root or an id
        // missing from the map, then reverses to root-first order, so atlas under design gives
        // "design/atlas".
        val folders = library.state.value.folders.associateBy { it.id }
        return generateSequence(folder) { it.parentId?.let(folders::get) }.toList().reversed().joinToString("/") { it.name }
    }

    // MENU.getValue throws on a missing key, so every command routed through it in run needs an
    // entry in MENU.
    private companion object {
        /**
         * The phases in which a recording can be stopped.
         */
        val ACTIVE = setOf(RecorderPhase.RECORDING, RecorderPhase.PAUSED)

        /** The menu equivalent of each command that goes through the menu. */
        val MENU = mapOf(
            AppCommand.TOGGLE_SIDEBAR to MenuCommand.TOGGLE_SIDEBAR,
            AppCommand.TOGGLE_INFO to MenuCommand.TOGGLE_INFO,
            AppCommand.TOGGLE_MEETING_NOTES to MenuCommand.TOGGLE_NOTES,
            AppCommand.TOGGLE_FLOATING_BAR to MenuCommand.TOGGLE_BAR,
            AppCommand.FULL_SCREEN to MenuCommand.FULL_SCREEN,
            AppCommand.MINIMIZE to MenuCommand.MINIMIZE,
            AppCommand.ZOOM to MenuCommand.ZOOM,
            AppCommand.EXPORT_TRANSCRIPT to MenuCommand.EXPORT_TRANSCRIPT,
            AppCommand.COPY_TRANSCRIPT to MenuCommand.COPY_TRANSCRIPT,
            AppCommand.NEW_MEETING_NOTE to MenuCommand.NEW_NOTE,
        )

        /** Most choices offered when a title is ambiguous. */
        const val MAX_CHOICES = 6
    }
}
