package com.dralevo.aparte.core.sync

/**
 * A record as the ledger holds it.
 *
 * @property systemFields the last server image to carry this record; `null`
 *   while nothing has ever reached the cloud.
 * @property keys per-field state.
 */
class LedgerEntry(
    val name: String,
    val type: RecordType,
    val key: String,
    val parent: String?,
    val keys: Map<String, KeyState>,
    val systemFields: ByteArray?,
    val state: EntryState,
) {
    /**
     * Recomputed on each access. Keys {a pending, b not} give {a}.
     */
    val pendingKeys: Set<String> get() = keys.filterValues { it.pending }.keys
    val times: Map<String, Long> get() = keys.mapValues { it.value.time }

    /**
     * Name, type and parent cannot change through this copy; a changed one needs a new entry.
     */
    fun copy(
        key: String = this.key,
        keys: Map<String, KeyState> = this.keys,
        systemFields: ByteArray? = this.systemFields,
        state: EntryState = this.state,
    ): LedgerEntry = LedgerEntry(name, type, key, parent, keys, systemFields, state)
}
