package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.agenda.CalendarView

/**
 * The menu's hooks into the app, implemented by whichever screens own the work, so
 * [MenuDispatcher] stays free of any screen. Only [audit] has a default, which does
 * nothing.
 */
internal interface MenuActions {
    fun newRecording()
    fun pauseResume()
    fun stopRecording()
    fun exportTranscript(live: Boolean)
    fun copyTranscript(live: Boolean)
    fun printNote()
    fun exportNote()
    fun find()
    fun toggleSidebar()
    /**
     * The live flag lets the implementer tell the live recording view apart from other contexts.
     */
    fun togglePanel(panel: SidePanel, live: Boolean)
    fun newNote(live: Boolean)
    fun toggleCalendar()
    fun calendarView(view: CalendarView)
    fun calendarToday()
    fun newGroup()
    fun rename()
    fun deleteMeeting()
    fun toggleBar()
    fun measurements()
    /**
     * Implementations may leave this out, and AUDIT then does nothing.
     */
    fun audit() {}
    fun privacy()
}
