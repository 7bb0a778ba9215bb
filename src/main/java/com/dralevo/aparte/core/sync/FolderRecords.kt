package com.dralevo.aparte.core.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The record store for the syncable folders. It maps backend records to files in the folders that
 * [SyncFolders] provides (keys, validation, change detection).
 */
class FolderRecords(private val folders: SyncFolders) {
    /** The types that have a folder on this device. */
    val types: List<RecordType>
        get() = listOfNotNull(
            RecordType.SKILL_FILE.takeIf { folders.skills != null },
            RecordType.TYPE_FILE.takeIf { folders.types != null },
            RecordType.MEMORY.takeIf { folders.memory != null },
            RecordType.TEMPLATE_FILE.takeIf { folders.templates != null },
        )

    /**
     * Null while no snapshot is open. Inside one, a type mapped to null records that its folder
     * was unreadable.
     */
    private var cache: MutableMap<RecordType, Map<String, String>?>? = null

    /**
     * Memoises reads for the span of [block], so each folder is read once instead of once per key.
     * The cache never outlives the block.
     */
    fun <T> snapshot(block: () -> T): T {
        // Each snapshot starts empty, and a nested one clears the cache when it ends, so the outer
        // block reads uncached from then on.
        cache = mutableMapOf()
        return try {
            block()
        } finally {
            cache = null
        }
    }

    /** Reads the type's folder, memoised per type while a [snapshot] is open; null when unreadable. */
    private fun contents(type: RecordType): Map<String, String>? {
        val store = folder(type) ?: return null
        val memo = cache
        // containsKey rather than a null check, so a folder that failed to read is not read again
        // within the same snapshot.
        if (memo != null && memo.containsKey(type)) return memo[type]
        // A failed read becomes null: keys returns an empty list and read returns Skip for that
        // type.
        val result = runCatching { store.read() }.getOrNull()
        memo?.put(type, result)
        return result
    }

    companion object {
        /**
         * Measured in characters via String.length. Files over it are left out of keys, read as
         * Skip and counted by oversized.
         */
        private const val MAX_FILE = 256000
        const val MEMORY_KEY = "memory"

        const val MEMORY_FILE = "MEMORY.md"
        const val HISTORY_FILE = "MEMORY.history.json"

        /** How many characters of MEMORY.md are read and written. */
        const val MEMORY_MAX = 8000

        /**
         * For example, key(SKILL_FILE, "a.md") is "skill:a.md". MEMORY also falls to "type:", but
         * its record uses MEMORY_KEY instead.
         */
        fun key(type: RecordType, file: String): String = when (type) {
            RecordType.SKILL_FILE -> "skill:$file"
            RecordType.TEMPLATE_FILE -> "template:$file"
            else -> "type:$file"
        }

        /**
         * Splits at the first ':', so file("skill:a:b") is "a:b". A key without ':' is returned
         * whole.
         */
        fun file(key: String): String = key.substringAfter(':')
    }

    /** The folder a type is stored in, or null when this device has none for it. */
    private fun folder(type: RecordType): SyncFolder? = when (type) {
        RecordType.SKILL_FILE -> folders.skills
        RecordType.TYPE_FILE -> folders.types
        RecordType.MEMORY -> folders.memory
        RecordType.TEMPLATE_FILE -> folders.templates
        else -> null
    }

    /**
     * The keys of the syncable records stored for the type. MEMORY is the single `memory` record,
     * present when its file exists. An empty list means none are stored here.
     */
    fun keys(type: RecordType): List<String> {
        val files = contents(type) ?: return emptyList()
        // The memory file skips the name rule and MAX_FILE; it is truncated to MEMORY_MAX when
        // read instead.
        if (type == RecordType.MEMORY) return if (files.containsKey(MEMORY_FILE)) listOf(MEMORY_KEY) else emptyList()
        return files
            .filter { (name, body) -> valid(type, name) && body.length <= MAX_FILE }
            .keys.map { key(type, it) }
    }

    fun read(type: RecordType, key: String): Local {
        val files = contents(type) ?: return Local.Skip
        if (type == RecordType.MEMORY) {
            val body = files[MEMORY_FILE] ?: return Local.Skip
            // A missing or invalid history reads as an empty one instead of the file being skipped.
            val history = files[HISTORY_FILE]?.let(::history) ?: JsonArray(emptyList())
            return Local.Found(LocalRecord(
                type,
                MEMORY_KEY,
                MEMORY_KEY,
                null,
                mapOf("text" to JsonPrimitive(body.take(MEMORY_MAX)), "history" to history),
            ))
        }
        val name = file(key)
        // An absent file is Missing, unlike an unreadable folder or an absent memory file, which
        // are Skip.
        val body = files[name] ?: return Local.Missing
        // A present file with an invalid name or over MAX_FILE is Skip, not Missing.
        return if (valid(type, name) && body.length <= MAX_FILE) {
            Local.Found(LocalRecord(type, key, null, null, mapOf("file" to JsonPrimitive(name), "text" to JsonPrimitive(body))))
        } else {
            Local.Skip
        }
    }

    fun write(type: RecordType, key: String, body: Map<String, JsonElement>): WriteResult {
        val store = folder(type) ?: return WriteResult.DROPPED
        // A write moves the folder under any memoised read, so drop it rather than serve a stale snapshot.
        cache?.remove(type)
        if (type == RecordType.MEMORY) {
            // A `memory` record without text is dropped.
            val text = RecordFields.text(body["text"]) ?: return WriteResult.DROPPED
            // A 9000-character text stores only its first 8000.
            store.write(MEMORY_FILE, text.take(MEMORY_MAX))
            // `history` is optional: an absent field writes nothing rather than overwriting the stored history.
            (body["history"] as? JsonArray)?.let { store.write(HISTORY_FILE, it.toString()) }
            return WriteResult.WRITTEN
        }
        val name = file(key)
        val text = RecordFields.text(body["text"]) ?: return WriteResult.DROPPED
        // The body's `file` field must equal the name taken from the key, so a record never writes
        // under another name.
        if (valid(type, name) && RecordFields.text(body["file"]) == name) {
            store.write(name, text)
            return WriteResult.WRITTEN
        }
        return WriteResult.DROPPED
    }

    fun delete(type: RecordType, key: String) {
        // MEMORY is one file and is never deleted.
        if (type == RecordType.MEMORY) return
        cache?.remove(type)
        val name = file(key)
        // Invalid names are never deleted, and a type without a folder deletes nothing.
        if (valid(type, name)) folder(type)?.delete(name)
    }

    fun modifiedAt(type: RecordType, key: String): Long? {
        val store = folder(type) ?: return null
        return runCatching { store.modifiedAt(if (type == RecordType.MEMORY) MEMORY_FILE else file(key)) }.getOrNull()
    }

    /** Signals that the synced folders changed; a failure is returned rather than thrown. */
    fun changed() = runCatching { folders.changed() }

    /**
     * Records that the `memory` record is the newer side merged with the older one (see [SyncFolders.memoryMerged]);
     * a failure is returned rather than thrown.
     */
    fun memoryMerged(newer: String, older: String) =
        runCatching { folders.memoryMerged(newer, older) }

    /** A content fingerprint of the stored files, so a change to any folder is visible. */
    fun fingerprint(): Int = types.map { runCatching { folder(it)?.read() }.getOrNull() }.hashCode()

    /** Counts the valid files over the per-file cap across the folder types other than MEMORY. */
    fun oversized(): Int = types
        .filterNot { it == RecordType.MEMORY }
        .sumOf { type -> (contents(type) ?: emptyMap()).count { (name, body) -> valid(type, name) && body.length > MAX_FILE } }

    /**
     * Only TEMPLATE_FILE names use the TEMPLATE rule; every other type uses FILE.
     */
    private fun valid(type: RecordType, name: String) =
        if (type == RecordType.TEMPLATE_FILE) SyncRules.TEMPLATE.matches(name) else SyncRules.FILE.matches(name)

    /** Parses the sidecar through the same rules the backend enforces, or null when invalid. */
    private fun history(raw: String) = runCatching { Json.parseToJsonElement(raw) }.getOrNull()?.let {
        // The empty text fills out a memory-record shape so only the history is judged; null when
        // validation rejects it or drops history.
        SyncRules.validate(RecordType.MEMORY, mapOf("text" to JsonPrimitive(""), "history" to it))?.get("history")
    }
}
