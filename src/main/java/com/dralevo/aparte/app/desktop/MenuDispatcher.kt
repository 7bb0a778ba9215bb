/*
 * Turns one menu token into a single call. The command's element is counted first, and the edit
 * keys get the first chance to take it. Otherwise an exhaustive when sends it either to the window
 * handle passed with the call or to the screen-owned action hooks, forwarding the live flag to the
 * actions that take one.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.feature.agenda.CalendarView

/**
 * Routes a menu token to its work. Commands [edits] handles go there; the window
 * verbs act on [window]; the rest fall through to [actions]. [track] counts the
 * command's element before it is routed.
 */
internal class MenuDispatcher(
    private val actions: MenuActions,
    private val edits: EditKeys,
    private val track: (ElementId) -> Unit,
) {
    /**
     * live defaults to false and reaches only the transcript, side-panel and new-note actions. The
     * window is passed per call rather than held, so the window commands act on whichever window
     * the caller supplies.
     */
    fun dispatch(command: MenuCommand, window: WindowControl, live: Boolean = false) {
        // Tracking comes first, so a command is counted even when edits takes it or it lands on a
        // branch that does nothing.
        command.element?.let(track)
        // The early return stops a handled edit command from also reaching the when below. It
        // compiles only because send's result fits dispatch's Unit return.
        if (edits.handles(command)) return edits.send(command)
        // Every MenuCommand constant has a branch here, and none is reached through else.
        when (command) {
            MenuCommand.NEW_RECORDING -> actions.newRecording()
            MenuCommand.PAUSE_RESUME -> actions.pauseResume()
            MenuCommand.STOP_RECORDING -> actions.stopRecording()
            MenuCommand.EXPORT_TRANSCRIPT -> actions.exportTranscript(live)
            MenuCommand.COPY_TRANSCRIPT -> actions.copyTranscript(live)
            MenuCommand.PRINT_NOTE -> actions.printNote()
            MenuCommand.EXPORT_NOTE -> actions.exportNote()
            // Close, full screen, minimize and zoom go to the window handle rather than to
            // actions.
            MenuCommand.CLOSE_WINDOW -> window.close()
            MenuCommand.FIND -> actions.find()
            MenuCommand.TOGGLE_SIDEBAR -> actions.toggleSidebar()
            MenuCommand.TOGGLE_INFO -> actions.togglePanel(SidePanel.INFO, live)
            MenuCommand.TOGGLE_NOTES -> actions.togglePanel(SidePanel.NOTES, live)
            MenuCommand.NEW_NOTE -> actions.newNote(live)
            MenuCommand.TOGGLE_CALENDAR -> actions.toggleCalendar()
            MenuCommand.CALENDAR_VIEW_DAY -> actions.calendarView(CalendarView.DAY)
            MenuCommand.CALENDAR_VIEW_WEEK -> actions.calendarView(CalendarView.WEEK)
            MenuCommand.CALENDAR_VIEW_MONTH -> actions.calendarView(CalendarView.MONTH)
            MenuCommand.CALENDAR_VIEW_LIST -> actions.calendarView(CalendarView.LIST)
            MenuCommand.CALENDAR_TODAY -> actions.calendarToday()
            MenuCommand.FULL_SCREEN -> window.toggleFullScreen()
            MenuCommand.NEW_GROUP -> actions.newGroup()
            MenuCommand.RENAME -> actions.rename()
            MenuCommand.DELETE_MEETING -> actions.deleteMeeting()
            MenuCommand.MINIMIZE -> window.minimize()
            MenuCommand.ZOOM -> window.toggleZoom()
            MenuCommand.TOGGLE_BAR -> actions.toggleBar()
            MenuCommand.MEASUREMENTS -> actions.measurements()
            MenuCommand.AUDIT -> actions.audit()
            MenuCommand.PRIVACY -> actions.privacy()
            // Edit commands that [edits] does not handle do nothing.
            MenuCommand.UNDO, MenuCommand.REDO, MenuCommand.CUT,
            MenuCommand.COPY, MenuCommand.PASTE, MenuCommand.SELECT_ALL -> Unit
        }
    }
}
