package com.dralevo.aparte.core.calendar

/**
 * The app a video-call link opens, identified by [id].
 */
enum class MeetingApp(val id: String) {
    MEET("meet"),
    TEAMS("teams"),
    ZOOM("zoom"),
    OTHER("other"),
    ;

    companion object {
        /**
         * An unknown or null id gives null, not OTHER.
         */
        fun of(id: String?): MeetingApp? = entries.firstOrNull { it.id == id }
    }
}
