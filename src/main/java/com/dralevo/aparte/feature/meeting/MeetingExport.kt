package com.dralevo.aparte.feature.meeting

/** Platform hooks for exporting a meeting's text. */
interface MeetingExport {
    /**
     * Implementers must provide copy and save; only open has a default.
     */
    fun copy(text: String)
    fun save(suggestedName: String, text: String)

    /** Opens a URL; does nothing by default. */
    fun open(url: String) {}
}
