package com.dralevo.aparte.core.calendar

/** RSVP / participation status of the user on an event. */
enum class Response(val id: String) {
    /**
     * Ids must stay unique; of() matches them case-sensitively, so "Accepted" yields NONE.
     */
    ACCEPTED("accepted"),
    TENTATIVE("tentative"),
    DECLINED("declined"),
    NEEDS_ACTION("needs_action"),
    ORGANIZER("organizer"),
    NONE("none");

    companion object {
        /** Unknown or null ids map to [NONE]. */
        fun of(id: String?): Response = entries.firstOrNull { it.id == id } ?: NONE
    }
}
