package com.dralevo.aparte.ai.skills

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient parse of the model reply. Returns null when the reply isn't a JSON object with an
 * `insights` array; items that aren't objects or have neither meeting nor knowledge are skipped.
 */
object InsightParse {
    fun parse(text: String?): List<InsightItem>? {
        if (text == null) return null
        val root = SkillJson.parse(text) as? JsonObject ?: return null
        val insights = root["insights"] as? JsonArray ?: return null
        return insights.mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val meeting = item.string("meeting")
            val knowledge = item.string("knowledge")
            // Title and evidence are optional, so an item is kept with only meeting or knowledge.
            if (meeting == null && knowledge == null) return@mapNotNull null
            InsightItem(
                title = item.string("title").orEmpty(),
                meeting = meeting,
                knowledge = knowledge,
                evidence = (item["evidence"] as? JsonArray)?.mapNotNull {
                    (it as? JsonPrimitive)?.content?.trimStart('#')?.toIntOrNull()
                } ?: emptyList(),
            )
        }
    }

    /**
     * Numbers, booleans, null and blank strings all read as absent.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.ifEmpty { null }
}
