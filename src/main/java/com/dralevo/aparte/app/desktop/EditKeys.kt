package com.dralevo.aparte.app.desktop

/**
 * Sends an Edit menu command to the component that has keyboard focus.
 */
interface EditKeys {
    /** Whether this sender handles [command]. */
    fun handles(command: MenuCommand): Boolean

    /** Deliver [command] to whatever currently holds keyboard focus. */
    fun send(command: MenuCommand)
}
