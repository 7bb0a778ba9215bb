package com.dralevo.aparte.feature.agenda

/**
 * The labels the calendar screen's parts carry, kept in one object so every
 * user of them reads the same strings.
 */
object CalendarTags {
    /**
     * Every label begins with this value plus a hyphen, including those built by calendar() and
     * only().
     */
    const val ROOT = "calendar"
    const val ROW = "calendar-row"
    const val HEADER = "calendar-header"
    const val CONFLICTS = "calendar-conflicts"
    const val WEEK = "calendar-week"
    const val DAY = "calendar-day"
    const val MONTH = "calendar-month"
    const val LIST = "calendar-list"
    const val EVENT = "calendar-event"
    const val ALL_DAY = "calendar-all-day"
    const val PANEL = "calendar-panel"
    const val AGENDAS = "calendar-agendas"
    const val DETAIL = "calendar-detail"
    const val RECONNECT = "calendar-reconnect"
    const val OFFLINE = "calendar-offline"
    const val PREVIOUS = "calendar-previous"
    const val NEXT = "calendar-next"
    const val TODAY = "calendar-today"
    const val VIEWS = "calendar-views"
    const val DAY_MODE = "calendar-day-mode"
    /**
     * This label starts with "calendar-toggle-", like the per-calendar labels built by calendar().
     * Matching on that prefix alone also matches this one.
     */
    const val TOGGLE_PANEL = "calendar-toggle-panel"
    const val CLOSE = "calendar-close"
    const val COLUMN = "calendar-column"
    const val BAND = "calendar-band"
    const val MORE = "calendar-more"
    const val JOIN = "calendar-join"
    const val OUTSIDE = "calendar-outside"
    const val BACK = "calendar-back"
    const val CONNECT = "calendar-connect"
    const val COLORS = "calendar-colors"

    /** The toggle for one calendar of one account. */
    fun calendar(accountUid: String, remoteId: String): String = "calendar-toggle-$accountUid/$remoteId"

    /** The "only this account" control for one account. */
    fun only(accountUid: String): String = "calendar-only-$accountUid"
}
