/*
 * Strips an optional markdown fence from model replies, parses them into JSON, checks them against
 * a small subset of JSON Schema and merges several replies into one object. parse feeds both valid
 * and merge. problems recurses through objects and arrays and gathers every path-tagged message
 * instead of stopping at the first.
 */
package com.dralevo.aparte.ai.skills

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Small JSON utility to clean, validate and compose model JSON. */
object SkillJson {
    private val json = Json

    /** Removes optional markdown fences around a model response. */
    fun clean(text: String): String {
        val value = text.trim()
        if (!value.startsWith("```")) return value
        // The first line after the opening fence is dropped together with any language tag such as
        // json, and everything from the last fence onward is discarded.
        return value.substringAfter('\n').substringBeforeLast("```").trim()
    }

    fun merge(texts: List<String>): String {
        // Replies that fail to parse or are not objects are silently skipped.
        val objects = texts.mapNotNull { parse(it) as? JsonObject }
        if (objects.isEmpty()) return "{}"
        // Arrays under the same key are concatenated and deduplicated; otherwise the first value wins.
        return JsonObject(
            objects.flatMap { it.keys }
                .distinct()
                .associateWith { key ->
                    val values = objects.mapNotNull { it[key] }
                    // Arrays are joined only when every value for the key is an array, so [1,2]
                    // and [2,3] give [1,2,3]; one non-array value makes the first value win.
                    if (values.all { it is JsonArray }) {
                        JsonArray(values.flatMap { it as JsonArray }.distinctBy(::identity))
                    } else {
                        values.first()
                    }
                },
        ).toString()
    }

    private fun identity(element: JsonElement): String {
        // Objects are keyed by their first string-valued field, so {"name":"Foo-Bar"} and
        // {"name":"foo bar"} count as duplicates.
        val text = when (element) {
            is JsonObject -> element.values.firstNotNullOfOrNull { value ->
                (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            } ?: element.toString()
            else -> element.toString()
        }
        // Lowercases and turns each run of non-letter, non-digit characters into one space, so the
        // quotes of a string's toString vanish: "A.B" becomes a b.
        return text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    /**
     * Any parse exception becomes null.
     */
    fun parse(text: String): JsonElement? = runCatching { json.parseToJsonElement(clean(text)) }.getOrNull()

    fun valid(text: String, schema: JsonObject?): Boolean {
        val value = parse(text) ?: return false
        // A null schema accepts any parseable JSON.
        return schema == null || problems(value, schema).isEmpty()
    }

    fun problems(value: JsonElement, schema: JsonObject, path: String = "$"): List<String> {
        val allowed = types(schema)
        // An empty type list means no type constraint; a mismatch returns at once and skips nested
        // checks.
        if (allowed.isNotEmpty() && allowed.none { value matches it }) {
            return listOf("$path: expected ${allowed.joinToString("|")}")
        }
        // Only type, items, properties, required and additionalProperties are read.
        return when (value) {
            is JsonObject -> objectProblems(value, schema, path)
            is JsonArray -> (schema["items"] as? JsonObject)?.let { item ->
                value.flatMapIndexed { index, child -> problems(child, item, "$path[$index]") }
            }.orEmpty()
            else -> emptyList()
        }
    }

    private fun objectProblems(value: JsonObject, schema: JsonObject, path: String): List<String> {
        val properties = (schema["properties"] as? JsonObject) ?: JsonObject(emptyMap())
        val required = (schema["required"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        val missing = required.filterNot(value::containsKey).map { "$path.$it: missing" }
        // Only a literal false forbids extra keys; an object here is ignored.
        val forbidden = (schema["additionalProperties"] as? JsonPrimitive)?.booleanOrNull == false
        val extra = if (forbidden) value.keys.filterNot(properties::containsKey).map { "$path.$it: not allowed" } else emptyList()
        // Keys without an object-valued property schema are not descended into.
        val nested = value.entries.flatMap { (key, child) ->
            properties[key]?.let { (it as? JsonObject)?.let { schema -> problems(child, schema, "$path.$key") } }.orEmpty()
        }
        return missing + extra + nested
    }

    private fun types(schema: JsonObject): List<String> = when (val value = schema["type"]) {
        is JsonPrimitive -> listOfNotNull(value.contentOrNull)
        is JsonArray -> value.mapNotNull { it.jsonPrimitive.contentOrNull }
        else -> emptyList()
    }

    /**
     * Unknown type names match anything; 1.5 fails integer because longOrNull is null but passes
     * number.
     */
    private infix fun JsonElement.matches(type: String): Boolean = when (type) {
        "object" -> this is JsonObject
        "array" -> this is JsonArray
        "string" -> this is JsonPrimitive && this !is JsonNull && isString
        "integer" -> this is JsonPrimitive && !isString && longOrNull != null
        "number" -> this is JsonPrimitive && !isString && doubleOrNull != null
        "boolean" -> this is JsonPrimitive && !isString && booleanOrNull != null
        "null" -> this is JsonNull
        else -> true
    }
}
