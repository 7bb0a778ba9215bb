package com.dralevo.aparte.core.storage

/**
 * The kind of outbound traffic an egress row records. The [id] strings are
 * what gets stored and parsed back by [of].
 */
enum class EgressKind(val id: String) {
    /** A text call to a model remote. */
    AI("ai"),

    /**
     * Connecting an external source. Rows of this kind carry
     * [EgressEntry.detail].
     */
    ACCOUNT("account"),
    /**
     * This semicolon ends the entry list before the companion; add new kinds above it.
     */
    ;

    /**
     * Stored ids must stay unique and unchanged, or existing rows parse back as a different kind.
     */
    companion object {
        /** Unknown ids fall back to [AI]. */
        fun of(id: String): EgressKind = entries.firstOrNull { it.id == id } ?: AI
    }
}
