package com.dralevo.aparte.ai.privacy.mac

import com.dralevo.aparte.ai.privacy.Finding
import com.dralevo.aparte.ai.privacy.PrivateDetector
import com.dralevo.aparte.ai.privacy.PrivateKind
import com.dralevo.aparte.core.common.NativeLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Private-data detection through Apple's native text detectors, reached via
 * [DetectNative]: addresses, phones and (optionally) person names.
 */
class AppleTextDetector(
    /** Whether the native scan should also look for person names. */
    private val names: suspend () -> Boolean = { false },
) : PrivateDetector {
    override val name = NAME

    val available: Boolean get() = NativeLibrary.available

    override suspend fun scan(text: String): List<Finding> {
        if (text.isBlank()) return emptyList()
        // If the names setting throws, the scan still runs, just without names.
        val withNames = runCatching { names() }.getOrDefault(false)
        val json = withContext(Dispatchers.Default) {
            NativeLibrary.load()
            // Only the first MAX_CHARS characters are scanned. Text past the cap is never
            // reported.
            DetectNative.scan(text.take(MAX_CHARS), withNames)
        } ?: return emptyList()
        return parse(text, json)
    }

    companion object {
        const val NAME = "apple"
        /** Cap how much text we hand the OS in one call. */
        const val MAX_CHARS = 200_000

        /** Parse the bridge's JSON into findings, dropping out-of-range spans,
         *  unknown kinds, too-short names and phones with too few digits. */
        fun parse(text: String, json: String): List<Finding> = runCatching {
            // Malformed JSON or a non-integer offset throws, which discards every finding and
            // returns an empty list.
            Json.parseToJsonElement(json).jsonArray.mapNotNull { el ->
                val o = el.jsonObject
                val start = o["start"]?.jsonPrimitive?.int ?: return@mapNotNull null
                val end = o["end"]?.jsonPrimitive?.int ?: return@mapNotNull null
                // Offsets index into the same string the native scan saw. A truncated prefix keeps
                // those indices, so checking against the full text is enough. Empty or inverted
                // spans are rejected.
                if (start < 0 || end > text.length || end <= start) return@mapNotNull null
                val kind = when (o["kind"]?.jsonPrimitive?.content) {
                    "NAME" -> PrivateKind.PERSON_NAME
                    "ADDRESS" -> PrivateKind.ADDRESS
                    "PHONE" -> PrivateKind.PHONE
                    else -> return@mapNotNull null
                }
                val value = text.substring(start, end)
                // Drop small junk: names need ≥3 chars; phones need ≥8 digits.
                if (kind == PrivateKind.PERSON_NAME && value.trim().length < MIN_NAME) return@mapNotNull null
                // "555-1234" has only 7 digits, so it is dropped.
                if (kind == PrivateKind.PHONE && value.count { it.isDigit() } < MIN_PHONE_DIGITS) return@mapNotNull null
                Finding(start, end, kind, value)
            }
        }.getOrDefault(emptyList())

        private const val MIN_NAME = 3
        private const val MIN_PHONE_DIGITS = 8
    }
}
