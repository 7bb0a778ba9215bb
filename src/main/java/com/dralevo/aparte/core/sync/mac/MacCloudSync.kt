/*
 * Exposes a native sync bridge as a suspending CloudSync API, keeping one open bridge handle in a
 * volatile field. The operations open, fetch, send and deleteZone each start a blocking bridge
 * call and then drain, which polls that handle until a "done" event and passes the events in
 * between to a callback. Events arrive as JSON whose binary values are base64 text, and they are
 * mapped to CloudEvent or CloudRecord values. Fetch, send and deleteZone need the handle that a
 * successful open leaves set; otherwise they return FAILED without calling the bridge. A poll
 * status other than event or timeout, or an event that cannot be read, closes the session.
 */
package com.dralevo.aparte.core.sync.mac

import com.dralevo.aparte.core.sync.CloudAccount
import com.dralevo.aparte.core.sync.CloudEvent
import com.dralevo.aparte.core.sync.CloudFailure
import com.dralevo.aparte.core.sync.CloudOutcome
import com.dralevo.aparte.core.sync.CloudRecord
import com.dralevo.aparte.core.sync.CloudSession
import com.dralevo.aparte.core.sync.CloudSync
import com.dralevo.aparte.core.sync.ZoneLoss
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * macOS implementation of [CloudSync]: drives a [SyncBridge] through a blocking
 * open/fetch/send/poll protocol, mapping its base64-JSON events into the shared
 * cloud model.
 */
internal class MacCloudSync(
    private val bridge: SyncBridge = NativeSyncBridge,
    private val pollMs: Int = POLL_MS,
) : CloudSync {

    /** The bridge handle for the open session, `0` when closed. */
    @Volatile
    private var handle: Int = 0

    override suspend fun open(state: ByteArray?): CloudSession {
        close() // at most one live session
        val opened = io {
            // A thrown bridge error becomes -1, so it takes the same path as a refused open.
            runCatching { bridge.open(state) }.getOrDefault(-1)
        }
        // No handle is stored here, so later operations see 0 and fail fast.
        if (opened <= 0) return CloudSession(CloudAccount.NOT_ENTITLED)
        handle = opened
        // Holder lets the drain lambda replace the session; the last account event seen wins, and
        // other event types leave it unchanged.
        val open = arrayOf(CloudSession(CloudAccount.UNAVAILABLE))
        // Passing started = 0 skips drain's start check, because the bridge open already started
        // the session.
        val outcome = drain(opened, started = 0) { wire ->
            if (wire.t == ACCOUNT) {
                open[0] = CloudSession(enumOf(wire.account, CloudAccount.UNAVAILABLE), wire.user)
            }
        }
        // A failed or non-"done" ending discards any account already seen, since drain may have
        // closed the handle.
        if (outcome != CloudOutcome.OK) open[0] = CloudSession(CloudAccount.UNAVAILABLE)
        // Only an AVAILABLE account keeps the handle; every other result leaves the class closed
        // and handle at 0.
        if (open[0].account != CloudAccount.AVAILABLE) close()
        return open[0]
    }

    override suspend fun fetch(onEvent: suspend (CloudEvent) -> Unit): CloudOutcome {
        val h = handle.takeIf { it != 0 } ?: return CloudOutcome.FAILED
        val started = io { bridge.fetch(h) }
        return drain(h, started) { wire -> event(wire)?.let { onEvent(it) } }
    }

    override suspend fun send(
        records: List<CloudRecord>,
        deletes: List<String>,
        onEvent: suspend (CloudEvent) -> Unit,
    ): CloudOutcome {
        val h = handle.takeIf { it != 0 } ?: return CloudOutcome.FAILED
        // Records are converted to base64 form first, for example fields {"k": [1,2]} become
        // {"k":"AQI="}.
        val payload = json.encodeToString(Request(records.map(::wire), deletes)).encodeToByteArray()
        val started = io { bridge.send(h, payload) }
        return drain(h, started) { wire -> event(wire)?.let { onEvent(it) } }
    }

    override suspend fun deleteZone(): CloudOutcome {
        val h = handle.takeIf { it != 0 } ?: return CloudOutcome.FAILED
        val started = io { bridge.deleteZone(h) }
        return drain(h, started) { /* deletion carries no events */ }
    }

    override suspend fun close() {
        val h = handle
        handle = 0
        if (h != 0) io { bridge.close(h) }
    }

    /**
     * Polls a started operation to completion, forwarding each event through
     * [onWire] and returning the terminal `done` outcome. A bridge-level failure
     * closes the session and yields [CloudOutcome.FAILED]. Cancellation is checked
     * before each poll.
     */
    private suspend fun drain(
        h: Int,
        started: Int,
        onWire: suspend (Wire) -> Unit
    ): CloudOutcome {
        // A non-zero start code means the bridge refused the operation, so the session is closed
        // without polling.
        if (started != 0) return lost(h)
        // Out-parameter that bridge.poll fills with EVENT, TIMEOUT or another code describing what
        // it returned in next.
        val status = IntArray(1)
        var next: ByteArray? = null
        var have = false
        while (true) {
            if (have) {
                when (status[0]) {
                    EVENT -> {
                        // A missing or undecodable payload is treated like a lost session, not
                        // skipped.
                        val wire = next?.let(::decode) ?: return lost(h)
                        have = false
                        // The outcome is matched by exact enum name, so "OK" gives CloudOutcome.OK
                        // but "ok" or null gives FAILED.
                        if (wire.t == DONE) return enumOf(wire.outcome, CloudOutcome.FAILED)
                        onWire(wire)
                    }

                    // A timeout only clears the flag, so the next pass polls again.
                    TIMEOUT -> have = false
                    else -> return lost(h) // session lost
                }
            } else {
                // Checked before each blocking poll, so cancellation takes effect within about one
                // pollMs wait.
                currentCoroutineContext().ensureActive()
                next = io { bridge.poll(h, pollMs, status) }
                have = true
            }
        }
    }

    /** A bridge call failed (session lost / bad reply); close once and report failure. */
    private suspend fun lost(h: Int): CloudOutcome {
        // The handle comparison keeps a stale drain from closing a session that was opened again
        // or already closed.
        if (handle == h) close()
        return CloudOutcome.FAILED
    }

    private fun decode(bytes: ByteArray): Wire? =
        runCatching { json.decodeFromString<Wire>(bytes.decodeToString()) }.getOrNull()

    // -- bridge wire → shared model --

    /** Maps a single bridge event to a domain [CloudEvent], or null to ignore it. */
    private fun event(wire: Wire): CloudEvent? = when (wire.t) {
        "fetched" -> CloudEvent.Fetched(
            wire.records.mapNotNull(::record),
            wire.deleted,
        )

        "saved" -> CloudEvent.Saved(
            wire.records.mapNotNull(::record),
            wire.deleted,
        )

        "conflict" -> wire.records.firstOrNull()?.let(::record)?.let(CloudEvent::Conflict)
        "failed" -> wire.name?.let { CloudEvent.Failed(it, enumOf(wire.failure, CloudFailure.OTHER)) }
        "zone" -> CloudEvent.ZoneGone(enumOf(wire.loss, ZoneLoss.DELETED))
        "user" -> CloudEvent.AccountChanged(wire.user)

        "state" -> wire.data?.let { bytes(it) }?.let { CloudEvent.State(it) }
        else -> null
    }

    private fun record(w: WireRecord): CloudRecord? {
        // The return inside the lambda leaves record itself, so one bad base64 field drops the
        // whole record through mapNotNull.
        val values = w.fields.mapValues { (_, v) -> bytes(v) ?: return null }
        val system = w.system?.let { bytes(it) ?: return null }
        return CloudRecord(
            w.name,
            w.type,
            values,
            system
        )
    }

    /**
     * The inverse of record: byte values become base64 strings for the JSON request.
     */
    private fun wire(record: CloudRecord): WireRecord = WireRecord(
        name = record.name,
        type = record.type,
        fields = record.fields.mapValues { (_, v) ->
            Base64.encode(v)
        },
        system = record.systemFields?.let { Base64.encode(it) }
    )

    /**
     * Invalid base64 yields null instead of an exception, so callers can drop or ignore the value.
     */
    private fun bytes(text: String): ByteArray? =
        runCatching { Base64.decode(text) }.getOrNull()

    /** Runs blocking bridge calls on [Dispatchers.IO]. */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    // -- wire model --

    @Serializable
    private class Request(val records: List<WireRecord>, val deletes: List<String>)

    /**
     * Envelope for every bridge event; t selects the kind, and only the fields relevant to that
     * kind are expected to be set, with the rest defaulting.
     */
    @Serializable
    private class Wire(
        val t: String,
        val account: String? = null,
        val user: String? = null,
        val outcome: String? = null,
        val data: String? = null,
        val records: List<WireRecord> = emptyList(),
        val deleted: List<String> = emptyList(),
        val name: String? = null,
        val failure: String? = null,
        val loss: String? = null,
    )

    /** Wire shape of one record. */
    @Serializable
    private class WireRecord(
        val name: String,
        val type: String,
        val fields: Map<String, String> = emptyMap(),
        val system: String? = null,
    )

    private companion object {
        /**
         * Maximum wait for each bridge.poll call, in milliseconds.
         */
        const val POLL_MS = 500

        /**
         * Poll status codes; any other value ends drain as a lost session.
         */
        const val EVENT = 0
        const val TIMEOUT = 1

        const val ACCOUNT = "account"
        const val DONE = "done"

        /**
         * Unknown keys are ignored, so extra fields in bridge events do not make decode fail.
         */
        val json = Json { ignoreUnknownKeys = true }

        /**
         * Case-sensitive name lookup with a fallback, for example enumOf("DELETED",
         * ZoneLoss.DELETED) or enumOf(null, x), which returns x.
         */
        inline fun <reified E : Enum<E>> enumOf(value: String?, fallback: E): E =
            enumValues<E>().firstOrNull { it.name == value } ?: fallback
    }
}
