package com.dralevo.aparte.feature.meeting

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Strukturerade beslut och åtgärder.
 */
data class NextSteps(
    val decisions: List<Decision>,
    val items: List<NextStep>,
) {
    companion object {
        private val json = Json

        /**
         * Ogiltig JSON, eller en rot som inte är ett objekt, ger null, inte
         * ett tomt resultat.
         */
        fun parse(text: String?): NextSteps? {
            if (text == null) return null
            // Malformed JSON and a root that is an array or primitive both end here as null.
            val root = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                ?: return null
            // Decisions without a non-blank string text are dropped rather than failing the whole
            // parse.
            val decisions = root.list("decisions").mapNotNull { d ->
                d.text("text")?.let { Decision(it, d.evidence()) }
            }
            // Only task is required; owner, due and evidence may be missing.
            val items = root.list("items").mapNotNull { i ->
                i.text("task")?.let { NextStep(it, owner(i.text("owner")), i.text("due"), i.evidence()) }
            }
            return NextSteps(decisions, items)
        }

        /**
         * En etikett som "P1" byts mot MeetingStrings.person för numret. Om
         * etiketten inte matchar, eller person ger null, returneras råvärdet.
         */
        fun owner(raw: String?): String? {
            if (raw == null) return null
            // Matching ignores case: "p3" calls person(3), while "Pat" is returned unchanged.
            return LABEL.matchEntire(raw)?.let { MeetingStrings.person(it.groupValues[1].toInt()) } ?: raw
        }

        private val LABEL = Regex("^P(\\d+)$", RegexOption.IGNORE_CASE)

        private fun JsonObject.list(key: String): List<JsonObject> =
            (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

        /**
         * Numbers and booleans count as absent, as do strings that are blank after trimming.
         */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Tar emot både "#id" och "id"; poster som inte blir ett heltal
         * hoppas över.
         */
        private fun JsonObject.evidence(): List<Int> =
            (this["evidence"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content?.trimStart('#')?.toIntOrNull() }
                ?: emptyList()
    }
}
