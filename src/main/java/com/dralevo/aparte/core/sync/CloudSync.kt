package com.dralevo.aparte.core.sync

// The cloud-backed sync engine. Findings are reported through the onEvent callback
// handed to each call; the returned outcome tells how the call ended.
interface CloudSync {
    // Start the engine from the saved local state (null when there is none),
    // reporting the account and, when usable, its user.
    suspend fun open(state: ByteArray?): CloudSession

    // Ask the cloud for its changes; fetched records and server deletes are reported.
    suspend fun fetch(onEvent: suspend (CloudEvent) -> Unit): CloudOutcome

    // Send one batch of saves and deletes; confirmations and rejections are reported.
    suspend fun send(
        records: List<CloudRecord>,
        deletes: List<String>,
        onEvent: suspend (CloudEvent) -> Unit,
    ): CloudOutcome

    // Remove the record zone on the server.
    suspend fun deleteZone(): CloudOutcome

    /**
     * Like deleteZone, this takes no onEvent callback, so it reports nothing through events; only
     * fetch and send hand findings back that way.
     */
    suspend fun close()
}
