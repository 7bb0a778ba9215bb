/*
 * Routes each desktop menu command to a presenter, window state or panel call. Commands that take
 * a live flag choose between the live assistant, notes and panels and their main-window
 * counterparts. The class keeps no state of its own and reads presenter state only when a command
 * runs.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.agenda.CalendarView
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPhase
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection

internal class DesktopMenuActions(
    private val recorder: RecorderPresenter,
    private val assistant: AssistantPresenter,
    private val liveAssistant: AssistantPresenter,
    private val notes: NotesPresenter,
    private val liveNotes: NotesPresenter,
    private val library: LibraryPresenter,
    private val settings: SettingsPresenter,
    private val mainWindow: MainWindowState,
    private val livePanels: TranscriptPanels,
    private val windows: AppWindows,
    private val calendar: CalendarPresenter,
    private val note: NotePresenter,
) : MenuActions {

    override fun newRecording() = recorder.newMeeting()

    /**
     * Any phase other than PAUSED, such as an active recording, leads to pause.
     */
    override fun pauseResume() = if (recorder.state.value.phase == RecorderPhase.PAUSED) recorder.resume() else recorder.pause()

    override fun stopRecording() = recorder.stop()

    override fun exportTranscript(live: Boolean) = (if (live) liveAssistant else assistant).exportTranscript()

    override fun copyTranscript(live: Boolean) = (if (live) liveAssistant else assistant).copyTranscript()

    override fun printNote() = note.print()

    override fun exportNote() = note.export()

    override fun find() = mainWindow.requestSearch()

    override fun toggleSidebar() = mainWindow.toggleSidebar()

    /**
     * A live command always toggles the live panels. Otherwise INFO goes to the calendar's panel
     * only while the calendar is open, and every other case toggles the main-window panel.
     */
    override fun togglePanel(panel: SidePanel, live: Boolean) = if (live) {
        livePanels.toggle(panel)
    } else if (panel == SidePanel.INFO && calendar.state.value.open) {
        calendar.togglePanel()
    } else {
        mainWindow.toggle(panel)
    }

    /**
     * The notes panel is switched to on the chosen surface before a new note is started there, so
     * the note editor is showing when the note begins.
     */
    override fun newNote(live: Boolean) {
        if (live) {
            livePanels.panel = SidePanel.NOTES
            liveNotes.startNew()
        } else {
            mainWindow.panel = SidePanel.NOTES
            notes.startNew()
        }
    }

    override fun toggleCalendar() = calendar.toggle()

    override fun calendarView(view: CalendarView) = calendar.setView(view)

    override fun calendarToday() = calendar.today()

    override fun newGroup() {
        // The new folder goes inside the open folder only when the library allows creating there.
        // In every other case null is passed.
        val open = library.state.value.folder?.takeIf(library::canCreateIn)
        library.startNewFolder(open)
    }

    override fun rename() {
        // Does nothing when the main window has no meeting selected. The same holds for
        // deleteMeeting.
        mainWindow.meeting?.let { library.startRename(it.id) }
    }

    override fun deleteMeeting() {
        mainWindow.meeting?.let { library.startDelete(it.id) }
    }

    override fun toggleBar() = windows.toggleBar()

    override fun measurements() { windows.measurements.value = true }

    override fun audit() = windows.openAudit()

    /**
     * The privacy section is selected before the settings window opens, so the window appears on
     * that section.
     */
    override fun privacy() {
        settings.select(SettingsSection.PRIVACY)
        windows.openSettings()
    }
}
