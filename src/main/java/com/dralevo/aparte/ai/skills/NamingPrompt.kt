/*
 * Asks a model for the meeting's name as the pre-meeting note states it, then turns the reply into
 * a title or null. request sends the note as one user message under the system instructions and
 * asks for JSON shaped by schema. parse checks the reply against that same schema, so only replies
 * in the requested shape yield a title.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Naming the meeting from the note the user writes before it starts.
 */
object NamingPrompt {

    const val ID: String = "meeting-title"

    const val MAX_OUTPUT_TOKENS: Int = 500

    /**
     * The title allows null so the model can decline instead of inventing a name. The cast throws
     * if the parsed text is not an object.
     */
    val schema: JsonObject = Json.parseToJsonElement(
        """
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["title"],
          "properties": {
            "title": { "type": ["string", "null"] }
          }
        }
        """.trimIndent(),
    ) as JsonObject

    val SYSTEM: String = """
        You read a short note that the user wrote before a meeting started. It may say the meeting's name, the language, who attends, the agenda or project terms.
        Answer with the meeting's name only when the note states it clearly, for example "Planning do squad Pagamentos" or "Weekly sync with the design team". Copy the name as the note writes it, in the note's language, without quotes and without the date or the time.
        Never invent a name, and never build one from the agenda or the attendees. When the note does not state a name, answer null.
    """.trimIndent()

    /**
     * The output spec name is ID with hyphens replaced, so "meeting-title" becomes
     * "meeting_title".
     */
    fun request(model: String, context: String): LlmRequest = LlmRequest(
        model,
        SYSTEM,
        listOf(
            LlmMessage(
                Role.USER,
                listOf(ContentPart("Note written before the meeting:\n$context")),
            ),
        ),
        MAX_OUTPUT_TOKENS,
        OutputSpec.Json(ID.replace('-', '_'), schema),
        Effort.LOW,
    )

    /**
     * An answer that is not an object matching the schema, or whose title is null, yields null
     * instead of a title.
     */
    fun parse(text: String): String? {
        val root = SkillJson.parse(text) as? JsonObject ?: return null
        // Any schema problem, such as an extra property, rejects the whole reply rather than
        // keeping its title.
        if (SkillJson.problems(root, schema).isNotEmpty()) return null
        return when (val title = root["title"]) {
            // A missing key and a JSON null both mean the note states no name.
            null, is JsonNull -> null
            else -> (title as? JsonPrimitive)?.contentOrNull
        }
    }
}
