/*
 * Models what the sync engine reports through its callback as one sealed set of cases, so a `when`
 * over them can be exhaustive.
 */
package com.dralevo.aparte.core.sync

// Everything the platform reports back through the callback it is handed.
sealed interface CloudEvent {
    /**
     * Holds the engine's saved state bytes; as a plain class it compares by identity, not content.
     */
    class State(val data: ByteArray) : CloudEvent
    class Fetched(val records: List<CloudRecord>, val deleted: List<String>) : CloudEvent
    class Saved(val records: List<CloudRecord>, val deleted: List<String>) : CloudEvent
    class Conflict(val server: CloudRecord) : CloudEvent
    data class Failed(val name: String, val failure: CloudFailure) : CloudEvent
    data class ZoneGone(val loss: ZoneLoss) : CloudEvent
    data class AccountChanged(val user: String?) : CloudEvent
}
