/*
 * Turns a record's JSON fields into tagged byte arrays for the cloud and back, and hashes single
 * values. encode serializes each body field and deflates it when its JSON is longer than
 * COMPRESS_FROM bytes, then adds a plain TIMES map and a FORMAT version. decode reverses this
 * after a total-size check. It reads FORMAT, TIMES and each permitted body field through element,
 * which draws on one Budget of decoded bytes and value counts shared across the whole row. values
 * scans the raw JSON before any parse, so deep or oversized payloads are turned away early.
 */
package com.dralevo.aparte.core.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The `records` row's fields: each value deflated above a threshold and tagged with
 *  a leading byte. */
object RecordFields {
    const val TIMES = "sync_times"
    const val FORMAT = "sync_format"
    const val VERSION = 1L

    // Caps that bound the decode work one row can cause.
    const val MAX_FIELD_BYTES = 4 * 1024 * 1024
    /**
     * decode accepts up to twice this, measured by size as key lengths plus value byte counts.
     */
    const val MAX_RECORD_BYTES = 900 * 1024
    const val MAX_DECODED_BYTES = 8 * 1024 * 1024
    const val MAX_VALUES = 300_000

    /** A stable hash of a value: the first 16 bytes of the SHA-256 of its JSON, as hex. */
    fun hash(value: JsonElement): String {
        val data = json.encodeToString(JsonElement.serializer(), value).encodeToByteArray()
        // Masking with 255 keeps negative bytes from printing a minus sign, and 16 bytes give 32
        // hex characters.
        return Codec.sha256(data).take(16).joinToString("") { byte ->
                        (byte.toInt() and 255).toString(16).padStart(2, '0')
                    }
    }

    /** Wrap each present body field and attach one record time for every field present. */
    fun encode(body: Map<String, JsonElement>, times: Map<String, Long>, keys: Set<String>): Map<String, ByteArray> {
        val out = mutableMapOf<String, ByteArray>()
        for (key in keys) {
            if (!body.containsKey(key)) continue
            out[key] = value(body.getValue(key))
        }
        // Times are kept only for keys that body holds, so a missing field carries no time. TIMES
        // and FORMAT always go out plain and are never deflated.
        out[TIMES] = plain(JsonObject(times.filterKeys(body::containsKey).mapValues { (_, v) -> JsonPrimitive(v) }))
        out[FORMAT] = plain(JsonPrimitive(VERSION))
        return out
    }

    fun size(fields: Map<String, ByteArray>): Int = fields.entries.sumOf { it.key.length + it.value.size }

    /** Decode and validate one row under the size, value, depth, and aggregate-work caps;
     *  null when any check fails. */
    fun decode(fields: Map<String, ByteArray>, allowed: Set<String>): DecodedRecord? {
        if (size(fields) > MAX_RECORD_BYTES * 2) return null
        val budget = Budget()
        // FORMAT and TIMES are read first and use up the same budget as the body fields that
        // follow.
        val format = element(fields[FORMAT] ?: return null, budget)?.let {
            (it as? JsonPrimitive)?.longOrNull
        } ?: return null
        if (format != VERSION) return null
        val times = (element(fields[TIMES] ?: return null, budget) as? JsonObject)
            ?.mapNotNull { (key, value) ->
                val time = (value as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                // Negative or non-integer times are dropped without failing the row.
                time.takeIf { it >= 0 }?.let { key to it }
            }?.toMap() ?: return null
        val body = fields
            .filterKeys { it in allowed && it != TIMES && it != FORMAT && FIELD.matches(it) }
            .mapValues { element(it.value, budget) ?: return null }
        return DecodedRecord(body, times.filterKeys { it in body })
    }

    // Typed accessors for decoded values.
    fun long(value: JsonElement?): Long? = (value as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    fun text(value: JsonElement?): String? = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun isNull(value: JsonElement?): Boolean = value == null || value is JsonNull

    private fun value(element: JsonElement): ByteArray {
        val bytes = json.encodeToString(JsonElement.serializer(), element).encodeToByteArray()
        // Example: a 2000-byte JSON becomes 'z' plus its deflated bytes, while one of exactly 1024
        // bytes stays plain.
        return if (bytes.size > COMPRESS_FROM) byteArrayOf(DEFLATED) + Codec.deflate(bytes)
               else byteArrayOf(PLAIN) + bytes
    }

    private fun plain(element: JsonElement): ByteArray {
        return byteArrayOf(PLAIN) + json.encodeToString(JsonElement.serializer(), element).encodeToByteArray()
    }

    private fun element(bytes: ByteArray, budget: Budget): JsonElement? {
        if (bytes.isEmpty()) return null
        // Example: after 7 MiB of earlier fields, this field may yield at most 1 MiB.
        val maxOutput = minOf(MAX_FIELD_BYTES, budget.bytes)
        val encoded = when (bytes[0]) {
            PLAIN -> bytes.copyOfRange(1, bytes.size).takeIf { it.size <= maxOutput }
            DEFLATED -> Codec.inflate(bytes.copyOfRange(1, bytes.size), maxOutput)
            else -> null
        } ?: return null
        budget.bytes -= encoded.size
        val count = values(encoded)
        if (count == null || count > budget.values) return null
        budget.values -= count
        // Invalid UTF-8 or malformed JSON gives null instead of an exception.
        return try { json.parseToJsonElement(encoded.decodeToString(throwOnInvalidSequence = true)) } catch (_: Throwable) { null }
    }

    // Counts the JSON values and rejects nesting deeper than MAX_DEPTH, before any parse.
    private fun values(payload: ByteArray): Int? {
        var depth = 0
        // Example: [1,{"a":2}] counts 1 plus '[' plus ',' plus '{', which is 4. Commas and
        // brackets inside strings are skipped through quoted and escaped.
        var values = 1
        var quoted = false
        var escaped = false
        for (byte in payload) {
            val character = byte.toInt().toChar()
            when {
                escaped -> escaped = false
                quoted && character == '\\' -> escaped = true
                character == '"' -> quoted = !quoted
                quoted -> Unit
                character == '[' || character == '{' -> depth++
                character == ']' || character == '}' -> depth--
            }
            // Depth is checked after every byte, so the 17th unclosed opening bracket rejects the
            // payload.
            if (depth > MAX_DEPTH) return null
            if (!quoted && (character == '[' || character == '{' || character == ',')) values++
        }
        return values
    }

    /**
     * A new Budget is made for each decode call, and element subtracts from both counters.
     */
    private class Budget(var bytes: Int = MAX_DECODED_BYTES, var values: Int = MAX_VALUES)

    private const val COMPRESS_FROM = 1024
    private const val PLAIN: Byte = 'j'.code.toByte()
    private const val DEFLATED: Byte = 'z'.code.toByte()
    /**
     * A body field name is a letter followed by up to 39 letters or digits, so the underscore
     * names TIMES and FORMAT never match.
     */
    private val FIELD = Regex("""^[A-Za-z][A-Za-z0-9]{0,39}$""")
    private const val MAX_DEPTH = 16
    private val json = Json
}
