package com.dralevo.aparte.feature.notes

/**
 * Events from the row being edited.
 */
sealed interface EditEvent {
    /** Write the row's [text]. */
    data class Commit(val text: String) : EditEvent

    /** Write the current [text] and go on to the next row. */
    data class Next(val text: String) : EditEvent

    /** Remove the block being edited. */
    data object Remove : EditEvent

    /** Close the edit without applying. */
    data object Cancel : EditEvent

    /** Move the block up or down, carrying the current [text]. */
    data class Move(val text: String, val up: Boolean) : EditEvent

    /** Ask the assistant with [query]. */
    data class Ask(val query: String) : EditEvent

    /** Open the AI prompt. */
    data object Prompt : EditEvent
}
