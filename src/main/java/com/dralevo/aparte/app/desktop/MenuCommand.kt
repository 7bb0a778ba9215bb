/*
 * Lists the menu-bar commands as enum constants and maps each one to the analytics element
 * recorded when it runs. MenuDispatcher reads element before routing any command, so this mapping
 * decides what is counted, edit commands included.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ElementId

/**
 * The menu-bar vocabulary. Each item reduces to one of these tokens, so the
 * per-platform menus stay declarative and the routing lives in [MenuDispatcher].
 */
enum class MenuCommand {
    NEW_RECORDING, PAUSE_RESUME, STOP_RECORDING, NEW_GROUP,
    EXPORT_TRANSCRIPT, PRINT_NOTE, EXPORT_NOTE, CLOSE_WINDOW,
    UNDO, REDO, CUT, COPY, PASTE, SELECT_ALL,
    FIND, TOGGLE_SIDEBAR, TOGGLE_INFO, TOGGLE_NOTES, TOGGLE_CALENDAR,
    CALENDAR_VIEW_DAY, CALENDAR_VIEW_WEEK, CALENDAR_VIEW_MONTH, CALENDAR_VIEW_LIST,
    CALENDAR_TODAY, FULL_SCREEN, RENAME, NEW_NOTE,
    COPY_TRANSCRIPT, DELETE_MEETING, MINIMIZE, ZOOM,
    TOGGLE_BAR, MEASUREMENTS, AUDIT, PRIVACY,
    /**
     * The semicolon closes the list of constants, and it is required because the enum goes on to
     * declare a member.
     */
    ;

    /** The element counted when the command runs. */
    val element: ElementId?
        get() = when (this) {
            // Each constant has its own branch and there is no else, so a new constant must be
            // mapped here. The declared type is nullable, but each branch names an ElementId
            // member.
            NEW_RECORDING -> ElementId.NEW_RECORDING
            PAUSE_RESUME -> ElementId.PAUSE_RESUME
            STOP_RECORDING -> ElementId.STOP_RECORDING
            NEW_GROUP -> ElementId.NEW_GROUP
            EXPORT_TRANSCRIPT -> ElementId.EXPORT_TRANSCRIPT
            PRINT_NOTE -> ElementId.PRINT_NOTE
            EXPORT_NOTE -> ElementId.EXPORT_NOTE
            CLOSE_WINDOW -> ElementId.CLOSE_WINDOW
            FIND -> ElementId.FIND
            TOGGLE_SIDEBAR -> ElementId.TOGGLE_SIDEBAR
            TOGGLE_INFO -> ElementId.TOGGLE_INFO
            TOGGLE_NOTES -> ElementId.TOGGLE_NOTES
            TOGGLE_CALENDAR -> ElementId.TOGGLE_CALENDAR
            CALENDAR_VIEW_DAY -> ElementId.CALENDAR_VIEW_DAY
            CALENDAR_VIEW_WEEK -> ElementId.CALENDAR_VIEW_WEEK
            CALENDAR_VIEW_MONTH -> ElementId.CALENDAR_VIEW_MONTH
            CALENDAR_VIEW_LIST -> ElementId.CALENDAR_VIEW_LIST
            CALENDAR_TODAY -> ElementId.CALENDAR_TODAY
            FULL_SCREEN -> ElementId.FULL_SCREEN
            RENAME -> ElementId.RENAME
            NEW_NOTE -> ElementId.NEW_NOTE
            COPY_TRANSCRIPT -> ElementId.COPY_TRANSCRIPT
            DELETE_MEETING -> ElementId.DELETE_MEETING
            MINIMIZE -> ElementId.MINIMIZE
            ZOOM -> ElementId.ZOOM
            TOGGLE_BAR -> ElementId.TOGGLE_BAR
            MEASUREMENTS -> ElementId.MEASUREMENTS
            PRIVACY -> ElementId.PRIVACY
            AUDIT -> ElementId.AUDIT
            // The edit commands are mapped as well, so they are counted even when EditKeys does
            // not handle them and the dispatcher does nothing with them.
            UNDO -> ElementId.UNDO
            REDO -> ElementId.REDO
            CUT -> ElementId.CUT
            COPY -> ElementId.COPY
            PASTE -> ElementId.PASTE
            SELECT_ALL -> ElementId.SELECT_ALL
        }
}
