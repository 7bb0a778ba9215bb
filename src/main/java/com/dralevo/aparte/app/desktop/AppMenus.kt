package com.dralevo.aparte.app.desktop

import androidx.compose.ui.input.key.Key
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.recorder.RecorderPhase

/**
 * The native menu bar, as data.
 *
 * This builds WHAT the menus contain — structure, labels and which entries are
 * enabled — and nothing else. Every label and enabled flag is resolved HERE,
 * from [AppMenuState]. Do not re-derive any of this in the renderer.
 *
 * Every entry names a [MenuCommand] for the handler to execute.
 */
object AppMenus {

    /**
     * Build the menus from the latest [state].
     */
    fun build(state: AppMenuState): List<MenuSpec> {
        // While onboarding, no meeting is selected and the entries that depend
        // on the app being ready are disabled.
        val ready = !state.onboarding
        // Paused counts as recording, so Pause/Resume and Stop stay enabled while paused, and the
        // Pause label becomes Resume.
        val recording = state.phase == RecorderPhase.RECORDING || state.phase == RecorderPhase.PAUSED
        // Dropping the selection during onboarding disables every entry that depends on a meeting,
        // even if the state still holds one.
        val meeting = if (ready) state.meeting else null
        // False with no meeting; a planned meeting has no transcript to copy or export.
        val transcript = meeting != null && meeting.status != MeetingStatus.PLANNED
        // A locked meeting can't be renamed or deleted, but it still counts as a selected meeting
        // for New Note.
        val editable = meeting != null && !meeting.locked
        // The calendar view entries need all three flags, so a calendar marked open while
        // unavailable still leaves them disabled.
        val onCalendar = ready && state.calendarAvailable && state.calendarOpen

        // The menus appear in the bar in this order.
        return listOf(
            file(ready, recording, meeting, state),
            edit(ready),
            view(ready, onCalendar, state),
            meetingMenu(editable, meeting != null, transcript),
            window(state),
            help(),
        )
    }

    /**
     * Each inner list is one section. Print and Pause share P, and the two Export entries share E;
     * only the modifiers tell them apart.
     */
    private fun file(
        ready: Boolean,
        recording: Boolean,
        meeting: LibraryRow?,
        state: AppMenuState,
    ): MenuSpec = MenuSpec(
        title = MenuStrings.FILE,
        sections = listOf(
            listOf(
                MenuEntry(MenuCommand.NEW_RECORDING, MenuStrings.NEW_RECORDING, MenuShortcut(Key.N), ready),
                MenuEntry(
                    MenuCommand.PAUSE_RESUME,
                    if (state.phase == RecorderPhase.PAUSED) MenuStrings.RESUME else MenuStrings.PAUSE,
                    MenuShortcut(Key.P, alt = true),
                    recording,
                ),
                MenuEntry(MenuCommand.STOP_RECORDING, MenuStrings.STOP, MenuShortcut(Key.S, alt = true), recording),
            ),
            listOf(MenuEntry(MenuCommand.NEW_GROUP, MenuStrings.NEW_GROUP, enabled = ready)),
            listOf(
                MenuEntry(
                    MenuCommand.EXPORT_TRANSCRIPT,
                    MenuStrings.EXPORT,
                    MenuShortcut(Key.E, shift = true),
                    // A planned event has no transcript to export.
                    meeting != null && meeting.status != MeetingStatus.PLANNED,
                ),
            ),
            // Printing and exporting a NOTE, as opposed to the transcript.
            listOf(
                MenuEntry(
                    MenuCommand.PRINT_NOTE,
                    MenuStrings.PRINT,
                    MenuShortcut(Key.P),
                    ready && state.notePrintable,
                ),
                MenuEntry(
                    MenuCommand.EXPORT_NOTE,
                    MenuStrings.EXPORT_NOTE,
                    MenuShortcut(Key.E, alt = true),
                    ready && state.noteExportable,
                ),
            ),
            // There is no document: Close is the window closing.
            listOf(MenuEntry(MenuCommand.CLOSE_WINDOW, MenuStrings.CLOSE, MenuShortcut(Key.W))),
        ),
    )

    /**
     * Only Find depends on onboarding; undo, redo and the clipboard entries pass no enabled flag.
     */
    private fun edit(ready: Boolean): MenuSpec = MenuSpec(
        title = MenuStrings.EDIT,
        sections = listOf(
            listOf(
                MenuEntry(MenuCommand.UNDO, MenuStrings.UNDO, MenuShortcut(Key.Z)),
                MenuEntry(MenuCommand.REDO, MenuStrings.REDO, MenuShortcut(Key.Z, shift = true)),
            ),
            // The clipboard entries are always enabled.
            listOf(
                MenuEntry(MenuCommand.CUT, MenuStrings.CUT, MenuShortcut(Key.X)),
                MenuEntry(MenuCommand.COPY, MenuStrings.COPY, MenuShortcut(Key.C)),
                MenuEntry(MenuCommand.PASTE, MenuStrings.PASTE, MenuShortcut(Key.V)),
                MenuEntry(MenuCommand.SELECT_ALL, MenuStrings.SELECT_ALL, MenuShortcut(Key.A)),
            ),
            listOf(MenuEntry(MenuCommand.FIND, MenuStrings.FIND, MenuShortcut(Key.F), ready)),
        ),
    )

    /**
     * Each label names the state after activation, so it must be rebuilt whenever the matching
     * flag changes.
     */
    private fun view(
        ready: Boolean,
        onCalendar: Boolean,
        state: AppMenuState,
    ): MenuSpec = MenuSpec(
        title = MenuStrings.VIEW,
        sections = listOf(
            // Labelled for what ACTIVATING does.
            listOf(
                MenuEntry(
                    MenuCommand.TOGGLE_SIDEBAR,
                    if (state.sidebarVisible) MenuStrings.HIDE_SIDEBAR else MenuStrings.SHOW_SIDEBAR,
                    MenuShortcut(Key.S, ctrl = true),
                    ready,
                ),
                MenuEntry(
                    MenuCommand.TOGGLE_NOTES,
                    if (state.notesOpen) MenuStrings.HIDE_NOTES else MenuStrings.SHOW_NOTES,
                    MenuShortcut(Key.N, alt = true),
                    ready,
                ),
                MenuEntry(
                    MenuCommand.TOGGLE_INFO,
                    if (state.infoOpen) MenuStrings.HIDE_INFO else MenuStrings.SHOW_INFO,
                    MenuShortcut(Key.I, alt = true),
                    ready,
                ),
            ),
            // The calendar toggle needs the calendar to be available; the view
            // entries are enabled only while the calendar is showing.
            listOf(
                MenuEntry(
                    MenuCommand.TOGGLE_CALENDAR,
                    if (state.calendarOpen) MenuStrings.HIDE_CALENDAR else MenuStrings.SHOW_CALENDAR,
                    MenuShortcut(Key.K, shift = true),
                    ready && state.calendarAvailable,
                ),
                MenuEntry(MenuCommand.CALENDAR_VIEW_DAY, MenuStrings.DAY, MenuShortcut(Key.One), onCalendar),
                MenuEntry(MenuCommand.CALENDAR_VIEW_WEEK, MenuStrings.WEEK, MenuShortcut(Key.Two), onCalendar),
                MenuEntry(MenuCommand.CALENDAR_VIEW_MONTH, MenuStrings.MONTH, MenuShortcut(Key.Three), onCalendar),
                MenuEntry(MenuCommand.CALENDAR_VIEW_LIST, MenuStrings.LIST, MenuShortcut(Key.Four), onCalendar),
                MenuEntry(MenuCommand.CALENDAR_TODAY, MenuStrings.GO_TO_TODAY, MenuShortcut(Key.T), onCalendar),
            ),
            // Disabled — not merely absent — at a fixed width.
            listOf(
                MenuEntry(
                    MenuCommand.FULL_SCREEN,
                    if (state.fullScreen) MenuStrings.EXIT_FULL_SCREEN else MenuStrings.ENTER_FULL_SCREEN,
                    MenuShortcut(Key.F, ctrl = true),
                    enabled = !state.fixedWidth,
                ),
            ),
        ),
    )

    /**
     * New Note needs only a selected meeting, so it stays enabled for planned and locked meetings.
     * Rename and Delete also need the meeting to be unlocked.
     */
    private fun meetingMenu(editable: Boolean, hasMeeting: Boolean, transcript: Boolean): MenuSpec = MenuSpec(
        title = MenuStrings.MEETING,
        sections = listOf(
            listOf(
                MenuEntry(MenuCommand.RENAME, MenuStrings.RENAME, enabled = editable),
                MenuEntry(MenuCommand.NEW_NOTE, MenuStrings.NEW_NOTE, MenuShortcut(Key.N, shift = true), hasMeeting),
                MenuEntry(MenuCommand.COPY_TRANSCRIPT, MenuStrings.COPY_TRANSCRIPT, enabled = transcript),
            ),
            listOf(MenuEntry(MenuCommand.DELETE_MEETING, MenuStrings.DELETE, enabled = editable)),
        ),
    )

    /**
     * Unlike the File entries, the bar toggle ignores onboarding and depends only on the recorder
     * phase. Minimize and Audit pass no enabled flag.
     */
    private fun window(state: AppMenuState): MenuSpec = MenuSpec(
        title = MenuStrings.WINDOW,
        sections = listOfNotNull(
            listOf(
                MenuEntry(MenuCommand.MINIMIZE, MenuStrings.MINIMIZE, MenuShortcut(Key.M)),
                // A fixed-width surface never zooms: there is no second size for
                // it to move between.
                MenuEntry(MenuCommand.ZOOM, MenuStrings.ZOOM, enabled = !state.fixedWidth),
            ),
            // Only while the recorder is not idle.
            listOf(
                MenuEntry(
                    MenuCommand.TOGGLE_BAR,
                    if (state.barVisible) MenuStrings.HIDE_BAR else MenuStrings.SHOW_BAR,
                    MenuShortcut(Key.B, alt = true),
                    state.phase != RecorderPhase.IDLE,
                ),
            ),
            listOf(
                MenuEntry(
                    MenuCommand.AUDIT,
                    MenuStrings.AUDIT,
                    MenuShortcut(Key.A, alt = true),
                ),
            ),
            // The measurement window is only offered in dev builds.
            if (state.dev) {
                // Alt+Ctrl+M keeps this apart from Minimize's plain M.
                listOf(
                    MenuEntry(
                        MenuCommand.MEASUREMENTS,
                        MenuStrings.MEASUREMENTS,
                        MenuShortcut(Key.M, alt = true, ctrl = true),
                    ),
                )
            } else {
                // listOfNotNull drops this section, so the Window menu ends at Audit with no empty
                // trailing section.
                null
            },
        ),
    )

    /**
     * Help never changes with the state.
     */
    private fun help(): MenuSpec = MenuSpec(
        title = MenuStrings.HELP,
        sections = listOf(listOf(MenuEntry(MenuCommand.PRIVACY, MenuStrings.PRIVACY))),
    )
}
