package com.dralevo.aparte.core.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Wraps a [CloudSync] and seals record fields with a zone key. The key itself travels
 * wrapped under a passphrase as a SyncKey record at a fixed name.
 */
class SealedCloudSync(
    private val inner: CloudSync,
    private val crypto: SyncCrypto,
    private val store: SyncKeyStore,
    private val ownPin: () -> Boolean = { false },
) : CloudSync {
    // A state that fails to load falls back to the default state instead of failing construction.
    private val state = MutableStateFlow(runCatching { store.load() }.getOrDefault(SyncKeyState()))
    // Starts locked when a remote key was stored but not yet unlocked.
    private val _locked = MutableStateFlow(state.value.remote != null)

    /** True while records are sealed. */
    val encrypted: Boolean get() = state.value.sealing

    /** True while a remote key waits to be unlocked with the passphrase. */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /** Generates the key when needed and wraps it under the passphrase. */
    fun protect(passphrase: String): Boolean {
        // Returns true only when sealing was off; calling it while sealing re-wraps the same key
        // under the new passphrase and uploads it again.
        val turningOn = !encrypted
        change {
            val key = it.key ?: crypto.newKey()
            it.copy(key = key, sealing = true, wrapped = crypto.wrap(key, passphrase), upload = true, delete = false, remote = null)
        }
        _locked.value = false
        return turningOn
    }

    /** Stops sealing and marks the server key record for deletion when one exists. */
    fun unprotect(): Boolean {
        if (!encrypted) return false
        change {
            // A deletion is queued only when the server key record is known to exist, that is,
            // when system fields are held.
            it.copy(sealing = false, wrapped = null, upload = false, delete = it.systemFields != null, remote = null)
        }
        return true
    }

    /** Unwraps the remote key with the passphrase and resumes sealing. */
    fun unlock(passphrase: String): Boolean {
        val remote = state.value.remote ?: return false
        val key = crypto.unwrap(remote, passphrase) ?: return false
        change { it.copy(key = key, sealing = true, wrapped = remote, upload = false, delete = false, remote = null) }
        _locked.value = false
        return true
    }

    /** True once after the local key was dropped for a different remote key. */
    fun takeRekey(): Boolean {
        if (!state.value.rekey) return false
        change { it.copy(rekey = false) }
        return true
    }

    override suspend fun open(state: ByteArray?): CloudSession = inner.open(state)

    override suspend fun fetch(onEvent: suspend (CloudEvent) -> Unit): CloudOutcome {
        var needsKey = false
        val outcome = inner.fetch { event ->
            when (event) {
                is CloudEvent.Fetched -> {
                    // Key records are taken first, so a new remote key drops the local key before
                    // the data records in the same batch are opened.
                    event.records.filter { it.type == TYPE }.forEach(::remoteKey)
                    if (NAME in event.deleted) remoteKeyDeleted()
                    val visible = mutableListOf<CloudRecord>()
                    event.records.filter { it.type != TYPE }.forEach { record ->
                        val opened = openRecord(record)
                        if (opened != null) visible += opened
                        else if (state.value.key == null) needsKey = true
                    }
                    onEvent(CloudEvent.Fetched(visible, event.deleted - NAME))
                }
                // State events are held back once a record could not be opened for lack of a key.
                is CloudEvent.State -> if (!needsKey) onEvent(event)
                else -> onEvent(event)
            }
        }
        // No events past this point are forwarded; NO_KEY means no wrapped key is known, and
        // LOCKED means one waits for unlock.
        if (needsKey) {
            _locked.value = true
            return if (state.value.remote == null) CloudOutcome.NO_KEY else CloudOutcome.LOCKED
        }
        if (outcome != CloudOutcome.OK) return outcome
        return flushKey(onEvent)
    }

    /** Sends a pending key upload or key deletion through an otherwise empty send. */
    private suspend fun flushKey(onEvent: suspend (CloudEvent) -> Unit): CloudOutcome {
        val current = state.value
        val pending = (current.sealing && current.key != null && current.upload && current.wrapped != null) ||
            (!current.sealing && current.delete)
        return if (pending) send(emptyList(), emptyList(), onEvent) else CloudOutcome.OK
    }

    override suspend fun send(records: List<CloudRecord>, deletes: List<String>, onEvent: suspend (CloudEvent) -> Unit): CloudOutcome {
        // Nothing goes out while locked, so records are never sent unsealed while a remote key
        // waits.
        if (_locked.value) return CloudOutcome.LOCKED
        // The key record goes out before any sealed record.
        val keyed = publishKey()
        if (keyed != CloudOutcome.OK) return keyed
        // An empty send still goes through when a key deletion is pending and sealing is off.
        if (records.isEmpty() && deletes.isEmpty() &&
            (!state.value.delete || state.value.sealing)) return CloudOutcome.OK
        val current = state.value
        val key = if (current.sealing) current.key else null
        val sealed = records.map { record -> if (key == null) record else sealRecord(key, record) }
        val withheldDeletes = deletes.toMutableList()
        if (!current.sealing && current.delete) withheldDeletes += NAME
        return inner.send(sealed, withheldDeletes) { event ->
            when (event) {
                is CloudEvent.Saved -> {
                    // A confirmed key deletion clears the pending delete.
                    if (NAME in event.deleted) change { it.copy(delete = false, systemFields = null) }
                    // The caller never sees the key record, and a returned record that cannot be
                    // opened has its fields emptied.
                    onEvent(CloudEvent.Saved(event.records.filter { it.name != NAME }.map { openRecord(it) ?: it.copy(fields = emptyMap()) }, event.deleted - NAME))
                }
                is CloudEvent.Conflict -> {
                    // A conflict on the key record only takes the server's system fields, so the
                    // next publish can overwrite that record.
                    if (event.server.name == NAME) change { it.copy(systemFields = event.server.systemFields) }
                    else openRecord(event.server)?.let { onEvent(CloudEvent.Conflict(it)) }
                }
                is CloudEvent.Failed -> if (event.name != NAME) onEvent(event)
                else -> onEvent(event)
            }
        }
    }

    /** Uploads the wrapped key while an upload is pending, trying at most twice. */
    private suspend fun publishKey(): CloudOutcome {
        // Two tries: a conflict on the first can refresh the system fields through remoteKey, and
        // the second try uses them.
        repeat(2) {
            val current = state.value
            val key = current.key ?: return CloudOutcome.OK
            if (!current.sealing) return CloudOutcome.OK
            val wrapped = current.wrapped ?: return CloudOutcome.OK
            if (!current.upload) return CloudOutcome.OK
            // The check field holds a known text sealed under the key, so another device can test
            // key equality without the passphrase.
            val checkBytes = crypto.seal(key, aad(TYPE, NAME, CHECK), CHECK.encodeToByteArray())
            val record = CloudRecord(NAME, TYPE, mapOf(WRAPPED to wrapped.encodeToByteArray(), CHECK to checkBytes), current.systemFields)
            var refused = false
            val outcome = inner.send(listOf(record), emptyList()) { event ->
                when (event) {
                    is CloudEvent.Saved -> event.records.firstOrNull { it.name == NAME }?.let { saved ->
                        change {
                            // The upload stays pending if protect re-wrapped the key during this
                            // send.
                            it.copy(upload = it.upload && it.wrapped != wrapped, systemFields = saved.systemFields)
                        }
                    }
                    is CloudEvent.Conflict -> if (event.server.name == NAME) remoteKey(event.server)
                    is CloudEvent.Failed -> if (event.name == NAME) refused = true
                    else -> Unit
                }
            }
            if (outcome != CloudOutcome.OK) return outcome
            if (refused) return CloudOutcome.KEY_REFUSED
            // A conflict that carried a different key has dropped the local key through remoteKey.
            if (_locked.value) return CloudOutcome.LOCKED
            if (!state.value.upload) return CloudOutcome.OK
        }
        // Both tries left the upload pending.
        return CloudOutcome.FAILED
    }

    override suspend fun deleteZone(): CloudOutcome {
        val outcome = inner.deleteZone()
        if (outcome == CloudOutcome.OK) {
            // The server copy of the key is gone, so it is uploaded again while sealing.
            change {
                it.copy(upload = it.sealing, delete = false, systemFields = null, remote = null)
            }
            _locked.value = false
        }
        return outcome
    }
    override suspend fun close() = inner.close()

    // Takes a key record from the server: the same key keeps sealing, any other key drops
    // the local one and waits for an unlock.
    internal fun remoteKey(record: CloudRecord) {
        val wrapped = record.fields[WRAPPED]?.decodeToString() ?: return
        change { current ->
            val key = current.key
            when {
                !current.sealing && current.delete -> {
                    // A key deletion is pending: only take the server's system fields.
                    current.copy(systemFields = record.systemFields)
                }
                // The same key only keeps sealing when this device is already sealing with a key.
                current.sealing && key != null && sameKey(key, current.wrapped, wrapped, record) -> {
                    // Same key: keep a pending upload, otherwise adopt the server's envelope.
                    if (current.upload) current.copy(systemFields = record.systemFields) else current.copy(wrapped = wrapped, systemFields = record.systemFields)
                }
                else -> current.copy(
                    key = null, sealing = false, wrapped = null, upload = false,
                    systemFields = record.systemFields, remote = wrapped, rekey = current.rekey || key != null,
                )
            }
        }
        _locked.value = state.value.remote != null
    }

    private fun sameKey(key: ByteArray, local: String?, wrapped: String, record: CloudRecord): Boolean {
        // An identical envelope proves the same key; otherwise the server's check field must open
        // under the local key.
        if (wrapped == local) return true
        val check = record.fields[CHECK] ?: return false
        return crypto.open(key, aad(TYPE, NAME, CHECK), check) != null
    }

    /** The key record was deleted on the server. */
    internal fun remoteKeyDeleted() {
        val current = state.value
        // The key is uploaded again only when this device holds it and ownPin allows it.
        val kept = current.sealing && current.key != null && current.wrapped != null &&
            runCatching { ownPin() }.getOrDefault(true)
        change {
            when {
                // A pending upload continues; dropping the system fields makes it create a new
                // record.
                it.sealing && it.upload -> it.copy(systemFields = null)
                kept -> it.copy(upload = true, systemFields = null)
                else -> it.copy(sealing = false, remote = null, upload = false, systemFields = null, wrapped = null)
            }
        }
        _locked.value = false
    }

    // Sealed fields keep their names; only the bytes are sealed, behind a leading marker byte.
    internal fun openRecord(record: CloudRecord): CloudRecord? {
        // Records with no marked field pass through unchanged, even when no key is held.
        if (record.fields.values.none { it.firstOrNull() == SEALED }) return record
        val key = state.value.key ?: return null
        val fields = record.fields.mapValues { (field, value) ->
            if (value.firstOrNull() != SEALED) return@mapValues value
            // One field that fails to open drops the whole record, because this return leaves
            // openRecord.
            crypto.open(key, aad(record.type, record.name, field), value.copyOfRange(1, value.size)) ?: return null
        }
        return record.copy(fields = fields)
    }

    private fun sealRecord(key: ByteArray, record: CloudRecord): CloudRecord {
        // Every field is sealed, including empty ones.
        val fields = record.fields.mapValues { (field, value) ->
            byteArrayOf(SEALED) + crypto.seal(key, aad(record.type, record.name, field), value)
        }
        return record.copy(fields = fields)
    }

    private fun change(block: (SyncKeyState) -> SyncKeyState) {
        state.update(block)
        store.save(state.value)
    }

    private fun CloudRecord.copy(fields: Map<String, ByteArray>) =
        CloudRecord(name, type, fields, systemFields)

    companion object {
        const val TYPE = "SyncKey"
        const val NAME = "aparte-sync-key"
        const val WRAPPED = "wrapped"
        const val CHECK = "check"

        const val SEALED: Byte = 0x65

        // Binds each sealed field to its record type, name and field, so ciphertext moved
        // between rows or fields fails authentication.
        private fun aad(type: String, name: String, field: String) =
            "aparte-sync-v1|$type|$name|$field".encodeToByteArray()
    }
}
