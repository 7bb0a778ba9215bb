/*
 * Checks and rebuilds JSON record bodies field by field before they are synced, using a fixed
 * table of field specs for each record type. validate picks the type's spec map through specs,
 * walks its keys in declaration order and passes each present value to check. check sends each
 * value to text, whole or a Custom function, and the Custom functions rebuild nested arrays and
 * objects element by element so that only declared keys survive. segments reuses check for each
 * transcript turn. Every spec map is an immutable val built once, so validate keeps no state
 * between calls.
 */
package com.dralevo.aparte.core.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The closed set of fields that may be synced, per record type, each with its type,
 * bounds and format. Fields not declared here are dropped. A missing or invalid
 * required field rejects the record; an invalid optional field is left out. A
 * nullable field may be sent as explicit null instead of omitted.
 */
object SyncRules {

    /** Format of the sync protocol this build speaks. */
    const val SCHEMA = 1L

    const val CHUNK = 200L

    const val PAGE_TEXT = 600_000

    /** Plaintext bytes per record attachment chunk. */
    const val ATTACHMENT_CHUNK = 512 * 1024

    /**
     * Upper bound of an attachment's declared "size": 2 GiB, which is 2,147,483,648 bytes, held as
     * a Long because it is one past Int.MAX_VALUE.
     */
    const val MAX_ATTACHMENT = 2L * 1024 * 1024 * 1024

    /**
     * Upper bound for both the "index" and "count" fields of an attachment.
     */
    const val MAX_CHUNKS = 4096

    /** Base64 length of one full attachment chunk. */
    private const val CHUNK_TEXT = (ATTACHMENT_CHUNK + 2) / 3 * 4

    /** Ceiling for epoch-millisecond timestamps; values past it are rejected. */
    private const val MAX_TIME = 32_503_680_000_000L // year 3000

    /**
     * Exactly 32 lowercase hex characters. Fields that reference another record (meeting, page,
     * group, parentGroup) use this format.
     */
    val UID = Regex("^[0-9a-f]{32}$")
    /**
     * One leading letter or digit, then up to 79 more characters, so 1 to 80 in total.
     */
    val NAME = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,79}$")
    /**
     * A base of up to 64 characters, at most two middle extensions, and then .md or .json. For
     * example, "notes.v2.md" matches, while "a.b.c.d.md" does not because it has three middle
     * extensions.
     */
    val FILE = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,63}(\\.[A-Za-z0-9_-]{1,16}){0,2}\\.(md|json)$")
    /**
     * No leading dot, and no slash, backslash, colon or control character anywhere. The name has 1
     * to 96 characters before ".md", so "My Template.md" matches.
     */
    val TEMPLATE = Regex("^[^./\\\\:\\u0000-\\u001f][^/\\\\:\\u0000-\\u001f]{0,95}\\.md$")
    /**
     * Same character rules as TEMPLATE but with any ending and 1 to 200 characters in total.
     */
    val ATTACHMENT = Regex("^[^./\\\\:\\u0000-\\u001f][^/\\\\:\\u0000-\\u001f]{0,199}$")
    val SHA = Regex("^[0-9a-f]{64}$")
    /**
     * An uppercase code of up to 32 characters, such as "USER" or "SOME_CODE". Letters and
     * underscores only, with no digits.
     */
    private val CODE = Regex("^[A-Z][A-Z_]{0,31}$")
    /**
     * A tag of 2 to 8 letters with up to two hyphenated parts, for example "en", "pt-BR" or
     * "zh-Hant-TW".
     */
    private val LANGUAGE = Regex("^[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8}){0,2}$")
    private val TYPE_ID = Regex("^[a-z][a-z0-9-]{0,63}$")
    /**
     * Unlike NAME, this allows colons and runs to 100 characters.
     */
    private val SKILL_ID = Regex("^[A-Za-z0-9][A-Za-z0-9:_.-]{0,99}$")
    /**
     * A slash plus 1 to 41 lowercase characters, so at most 42 in total, which matches the
     * Text(42) limit on "command".
     */
    private val COMMAND = Regex("^/[a-z][a-z0-9-]{0,40}$")

    // One spec per field. `nullable` says whether explicit null may stand in for a value.
    private sealed interface Spec {
        // A required field that is missing or invalid makes its caller return null for the whole
        // body or segment.
        val required: Boolean
    }

    /**
     * nullable defaults to !required, so an optional text accepts explicit null unless the spec
     * sets nullable = false.
     */
    private data class Text(
        val max: Int,
        override val required: Boolean = false,
        val pattern: Regex? = null,
        val nullable: Boolean = !required,
    ) : Spec

    /**
     * The default min of 0 means negative numbers are rejected unless a spec lowers min.
     */
    private data class Whole(
        val min: Long = 0,
        val max: Long = MAX_TIME,
        override val required: Boolean = false,
        val nullable: Boolean = !required,
    ) : Spec

    /**
     * check gets the raw element, JsonNull included, and returns the rebuilt element or null.
     * Every shown custom function first casts to JsonArray, so an explicit null always fails here.
     */
    private data class Custom(
        override val required: Boolean,
        val check: (JsonElement) -> JsonElement?,
    ) : Spec

    private val meeting: Map<String, Spec> = mapOf(
        "startedAt" to Whole(required = true),
        "endedAt" to Whole(),
        "durationMs" to Whole(),
        "language" to Text(16, required = true, pattern = LANGUAGE, nullable = false),
        "status" to Text(16, required = true, pattern = Regex("^(DONE|INTERRUPTED)$"), nullable = false),
        "title" to Text(500),
        "context" to Text(8000),
        "typeId" to Text(64, pattern = TYPE_ID),
        "prep" to Text(64_000),
        "speakerCount" to Whole(max = 10_000),
        "endReason" to Text(32, pattern = CODE),
        "speakers" to Custom(false, ::speakers),
        "speakerNames" to Custom(false, ::speakerNames),
        "group" to Text(32, pattern = UID),
    )

    private val transcript: Map<String, Spec> = mapOf(
        "meeting" to Text(32, required = true, pattern = UID, nullable = false),
        "index" to Whole(max = 1_000_000, required = true, nullable = false),
        "segments" to Custom(true, ::segments),
    )

    private val note: Map<String, Spec> = mapOf(
        "meeting" to Text(32, required = true, pattern = UID, nullable = false),
        "text" to Text(8000, required = true, nullable = false),
        "anchorMs" to Whole(),
        "segmentSeq" to Whole(max = 100_000_000),
        "quote" to Text(500),
        "createdAt" to Whole(),
        "updatedAt" to Whole(),
    )

    /**
     * "anchorMs" lifts the cap to Long.MAX_VALUE, whereas the note spec keeps the MAX_TIME
     * default.
     */
    private val message: Map<String, Spec> = mapOf(
        "meeting" to Text(32, required = true, pattern = UID, nullable = false),
        "anchorMs" to Whole(max = Long.MAX_VALUE),
        "skillId" to Text(100, pattern = SKILL_ID, nullable = false),
        "skillVersion" to Whole(max = 1_000_000, nullable = false),
        "question" to Text(20000),
        "providerLabel" to Text(200, nullable = false),
        "model" to Text(200, nullable = false),
        "contentText" to Text(PAGE_TEXT, nullable = false),
        "contentJson" to Text(PAGE_TEXT),
        "status" to Text(16, required = true, pattern = Regex("^(DONE|FAILED|REFUSED)$"), nullable = false),
        "error" to Text(4000),
        "inputTokens" to Whole(max = 100_000_000),
        "outputTokens" to Whole(max = 100_000_000),
        "createdAt" to Whole(nullable = false),
        "code" to Whole(max = 1, nullable = false),
        "title" to Text(200),
    )

    private val agent: Map<String, Spec> = mapOf(
        "name" to Text(200, required = true, nullable = false),
        "description" to Text(2000, nullable = false),
        "instructions" to Text(100_000, nullable = false),
        "command" to Text(42, pattern = COMMAND),
        "scope" to Text(32, pattern = CODE, nullable = false),
        "maxOutputTokens" to Whole(max = 1_000_000, nullable = false),
        "enabled" to Whole(max = 1, nullable = false),
        "version" to Whole(max = 1_000_000_000, nullable = false),
        "createdAt" to Whole(nullable = false),
        "updatedAt" to Whole(nullable = false),
        "trigger" to Text(4000, nullable = false),
        "automatic" to Whole(max = 1, nullable = false),
    )

    /**
     * "color" accepts only 0 through 7.
     */
    private val group: Map<String, Spec> = mapOf(
        "name" to Text(40, required = true, nullable = false),
        "color" to Whole(max = 7),
        "order" to Whole(max = 1_000_000, nullable = false),
        "createdAt" to Whole(nullable = false),
        "types" to Custom(false, ::typeIds),
        // A reference to another group, so it carries the same id format.
        "parentGroup" to Text(32, pattern = UID),
        "memory" to Text(1500),
        "memorySummary" to Text(200),
        "memoryHash" to Text(64, pattern = SHA),
        "memoryAt" to Whole(),
        "privateNumbers" to Whole(max = 1),
    )

    /**
     * Shared by SKILL_FILE and TYPE_FILE records. It differs from template only in the "file"
     * pattern.
     */
    private val file: Map<String, Text> = mapOf(
        "file" to Text(100, required = true, pattern = FILE, nullable = false),
        "text" to Text(256_000, required = true, nullable = false),
    )

    /**
     * Neither field is required, so an empty body validates to an empty map.
     */
    private val memory: Map<String, Spec> = mapOf(
        "text" to Text(8000, nullable = false),
        "history" to Custom(false, ::history),
    )

    private val template: Map<String, Text> = mapOf(
        "file" to Text(100, required = true, pattern = TEMPLATE, nullable = false),
        "text" to Text(256_000, required = true, nullable = false),
    )

    private val page: Map<String, Spec> = mapOf(
        "title" to Text(120, required = true, nullable = false),
        "kind" to Text(16, pattern = Regex("^[a-z]{1,16}$"), nullable = false),
        "group" to Text(32, pattern = UID),
        "createdAt" to Whole(nullable = false),
        "updatedAt" to Whole(nullable = false),
        "text" to Text(PAGE_TEXT, nullable = false),
    )

    /**
     * "data" is optional and nullable, so an attachment chunk record validates without a payload.
     */
    private val attachment: Map<String, Spec> = mapOf(
        "page" to Text(32, required = true, pattern = UID, nullable = false),
        "file" to Text(200, required = true, pattern = ATTACHMENT, nullable = false),
        "index" to Whole(max = MAX_CHUNKS.toLong(), required = true, nullable = false),
        "count" to Whole(min = 1, max = MAX_CHUNKS.toLong(), required = true, nullable = false),
        "size" to Whole(max = MAX_ATTACHMENT, required = true, nullable = false),
        "sha" to Text(64, required = true, pattern = SHA, nullable = false),
        "data" to Text(CHUNK_TEXT),
    )

    /**
     * The key set follows the order of the mapOf above, because mapOf keeps insertion order.
     */
    fun fields(type: RecordType): Set<String> = specs(type).keys

    /**
     * Checks and normalizes one body. Returns null when a required field is missing
     * or invalid. Invalid optional fields and fields without a declared rule are left
     * out of the result.
     */
    fun validate(type: RecordType, body: Map<String, JsonElement>): Map<String, JsonElement>? {
        val specs = specs(type)
        // Output keys follow the spec's order, not the order of the incoming body.
        val out = LinkedHashMap<String, JsonElement>()
        for ((key, spec) in specs) {
            val v = body[key]
            // A missing key and an explicit JsonNull differ here: only a missing key is null at
            // this point, while JsonNull goes on to check.
            if (v == null) {
                if (spec.required) return null
                continue
            }
            val checked = check(spec, v)
            // An invalid optional field is left out entirely. segments instead stores JsonNull for
            // such fields.
            if (checked == null) {
                if (spec.required) return null
                continue
            }
            out[key] = checked
        }
        return out
    }

    /**
     * Used as a value without an else branch, this when must cover every RecordType, so a new type
     * needs a spec map here.
     */
    private fun specs(type: RecordType): Map<String, Spec> = when (type) {
        RecordType.MEETING -> meeting
        RecordType.TRANSCRIPT -> transcript
        RecordType.NOTE -> note
        RecordType.MESSAGE -> message
        RecordType.AGENT -> agent
        RecordType.GROUP -> group
        RecordType.SKILL_FILE, RecordType.TYPE_FILE -> file
        RecordType.MEMORY -> memory
        RecordType.TEMPLATE_FILE -> template
        RecordType.PAGE -> page
        RecordType.ATTACHMENT -> attachment
    }

    private fun check(spec: Spec, v: JsonElement): JsonElement? = when (spec) {
        is Text -> when {
            // Explicit null is returned as is only when the spec allows it. Otherwise the field
            // counts as invalid.
            v is JsonNull -> if (spec.nullable) v else null
            else -> text(v, spec.max, spec.pattern)
        }
        is Whole -> when {
            v is JsonNull -> if (spec.nullable) v else null
            else -> whole(v, spec.min, spec.max)
        }
        // A custom check returns the normalized element itself.
        is Custom -> spec.check(v)
    }

    /**
     * A text value of at most [max] characters that matches [pattern], if given.
     */
    private fun text(v: JsonElement, max: Int, pattern: Regex? = null): JsonPrimitive? {
        val s = RecordFields.text(v) ?: return null
        // The original element is returned unchanged. Length is String.length, which counts UTF-16
        // units, so an emoji counts as 2 toward max.
        return if (s.length <= max && (pattern == null || pattern.matches(s))) v as JsonPrimitive else null
    }

    /**
     * A whole number within [min]..[max].
     */
    private fun whole(v: JsonElement, min: Long = 0, max: Long = MAX_TIME): JsonPrimitive? {
        val n = RecordFields.long(v) ?: return null
        // The value is rebuilt from the parsed Long, so an accepted 5 leaves as JsonPrimitive(5L)
        // whatever form RecordFields.long accepted.
        return if (n in min..max) JsonPrimitive(n) else null
    }

    /**
     * Up to 1,000 [index, owner] pairs, with index 0..10000 and owner 0..63.
     */
    private fun speakers(v: JsonElement): JsonElement? {
        val array = v as? JsonArray ?: return null
        if (array.size > 1_000) return null
        val canonical = array.map { item ->
            val pair = item as? JsonArray ?: return null
            if (pair.size != 2) return null
            val index = whole(pair[0], max = 10_000) ?: return null
            val owner = whole(pair[1], max = 63) ?: return null
            JsonArray(listOf(index, owner))
        }
        return JsonArray(canonical)
    }

    /**
     * Up to 1,000 [index, name] pairs, where each name has at most 40 characters.
     */
    private fun speakerNames(v: JsonElement): JsonElement? {
        val array = v as? JsonArray ?: return null
        if (array.size > 1_000) return null
        val canonical = array.map { item ->
            val pair = item as? JsonArray ?: return null
            if (pair.size != 2) return null
            val index = whole(pair[0], max = 10_000) ?: return null
            val name = text(pair[1], 40) ?: return null
            JsonArray(listOf(index, name))
        }
        return JsonArray(canonical)
    }

    /**
     * Up to 1,000 type ids in TYPE_ID format. Any invalid entry rejects the whole list.
     */
    private fun typeIds(v: JsonElement): JsonElement? {
        val array = v as? JsonArray ?: return null
        if (array.size > 1_000) return null
        val canonical = array.map { text(it, 64, TYPE_ID) ?: return null }
        return JsonArray(canonical)
    }

    /**
     * Transcript segments. Each keeps only its declared keys plus its words; an
     * invalid optional key is stored as null.
     */
    private fun segments(v: JsonElement): JsonElement? {
        val array = v as? JsonArray ?: return null
        if (array.size > 400) return null
        // Per-turn specs, rebuilt on every call.
        val turn: Map<String, Spec> = mapOf(
            "seq" to Whole(min = 1, max = 100_000_000, required = true, nullable = false),
            "start" to Whole(max = Long.MAX_VALUE, required = true, nullable = false),
            "end" to Whole(max = Long.MAX_VALUE, required = true, nullable = false),
            "text" to Text(20000, required = true, nullable = false),
            "speaker" to Whole(max = 10_000),
            "speakerSource" to Text(16, pattern = Regex("^(AUTO|USER)$")),
            "source" to Text(32, required = true, pattern = CODE, nullable = false),
            "original" to Text(20000),
            "editedModel" to Text(200),
        )
        val canonical = array.map { item ->
            val raw = item as? JsonObject ?: return null
            val norm = LinkedHashMap<String, JsonElement>()
            for ((key, spec) in turn) {
                val value = raw[key]
                if (value == null) {
                    if (spec.required) return null
                    continue
                }
                // An invalid optional key becomes JsonNull rather than being dropped, so a
                // "speakerSource" of "BOT" is stored as null.
                norm[key] = check(spec, value) ?: if (spec.required) return null else JsonNull
            }
            // Both keys are required non-null Whole fields, and RecordFields.long already
            // succeeded on these same elements in the loop above.
            val start = RecordFields.long(raw["start"])!!
            val end = RecordFields.long(raw["end"])!!
            // A zero-length turn, where end equals start, is accepted.
            if (end < start) return null
            // "words" is required: a turn without it gets null from words and rejects the whole
            // segments array. Keys outside turn and "words" are dropped.
            val words = words(raw["words"]) ?: return null
            JsonObject(norm + ("words" to words))
        }
        return JsonArray(canonical)
    }

    /**
     * Up to 5,000 words, each rebuilt as exactly {w, s, e}. w has at most 500 characters, and s
     * and e are whole numbers from 0 to Long.MAX_VALUE.
     */
    private fun words(v: JsonElement?): JsonElement? {
        val array = v as? JsonArray ?: return null
        if (array.size > 5_000) return null
        val canonical = array.map {
            val o = it as? JsonObject ?: return null
            val w = text(o["w"] ?: return null, 500) ?: return null
            val s = whole(o["s"] ?: return null, max = Long.MAX_VALUE) ?: return null
            val e = whole(o["e"] ?: return null, max = Long.MAX_VALUE) ?: return null
            JsonObject(mapOf("w" to w, "s" to s, "e" to e))
        }
        return JsonArray(canonical)
    }

    /**
     * Each entry must carry all three keys. "at" uses the default 0..MAX_TIME range, and "before"
     * allows up to 8,000 characters.
     */
    private fun history(v: JsonElement): JsonElement? {
        val array = v as? JsonArray ?: return null
        // An oversized history is rejected as a whole, not trimmed. With 21 entries the "history"
        // field is left out of the memory body.
        if (array.size > HISTORY_SIZE) return null
        val canonical = array.map {
            val o = it as? JsonObject ?: return null
            val at = whole(o["at"] ?: return null) ?: return null
            val change = text(o["change"] ?: return null, 1000) ?: return null
            val before = text(o["before"] ?: return null, 8000) ?: return null
            JsonObject(mapOf("at" to at, "change" to change, "before" to before))
        }
        return JsonArray(canonical)
    }

    const val HISTORY_SIZE = 20
}
