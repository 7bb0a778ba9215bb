package com.dralevo.aparte.core.storage

/**
 * What a page is. A plain page is freeform writing; the rest are a page paired with
 * a module that reads its text.
 */
enum class PageKind(val id: String) {
    /**
     * Changing an id makes pages carrying the old one read back as PLAIN through of.
     */
    PLAIN("plain"),
    CALENDAR("calendar"),
    EXPENSES("expenses"),
    TRIP("trip"),
    ;

    companion object {
        /** A null or unknown id reads as a plain page. */
        fun of(id: String?): PageKind = entries.find { it.id == id } ?: PLAIN
    }
}
