package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The prompt for deciding whether a sentence from a live meeting asks for one of
 * the user's Agents. The speaker's words travel as data inside tags; the model's
 * answer is a schema-checked object, and a malformed or unknown answer is treated
 * as no match rather than as a guess.
 */
object RoutePrompt {

  const val ID = "agent-route"

  val SYSTEM =
    "You route one sentence said in a live meeting to at most one assistant. " +
      "Each option has an id and a description of when to call it.\n" +
      "Answer with the id of the option whose description clearly matches what the sentence asks for.\n" +
      "When the sentence is not a request, when it only mentions the topic, or when you are unsure, " +
      "answer null. Never pick more than one option."

  /** Cap on the length of the model's answer. */
  const val MAX_OUTPUT_TOKENS = 500

  /** One verdict for the sentence, for the model to use: an agent's id or none. */
  val schema: JsonObject =
    Json.parseToJsonElement(
      """
      {
        "type": "object",
        "additionalProperties": false,
        "required": ["agent_id"],
        "properties": {
          "agent_id": { "type": ["integer", "null"] }
        }
      }
      """.trimIndent(),
    ) as
      JsonObject

  fun request(model: String, sentence: String, options: List<RouteOption>): LlmRequest {
    // Ids are numbers and go in as they are; triggers and the sentence pass through safe, so
    // "</sentence>" arrives as "(/sentence)".
    val listed = options.joinToString("\n") { "<option id=\"${it.id}\">${safe(it.trigger)}</option>" }
    // The output spec is named "agent_route", the ID with its hyphen swapped for an underscore.
    return LlmRequest(
      model = model,
      system = SYSTEM,
      messages =
        listOf(
          LlmMessage(Role.USER, listOf(ContentPart("Options:\n$listed\n\nSentence:\n<sentence>${safe(sentence)}</sentence>"))),
        ),
      maxOutputTokens = MAX_OUTPUT_TOKENS,
      output = OutputSpec.Json(ID.replace('-', '_'), schema),
      effort = Effort.LOW,
    )
  }

  /** The chosen agent's id, or null for no match — also for an id not among the options. */
  fun parse(text: String, options: List<RouteOption>): Long? {
    // Text that is not a JSON object is no match.
    val obj = SkillJson.parse(text) as? JsonObject ?: return null
    // The schema rejects extra keys, a missing agent_id and any value other than an integer or
    // null.
    if (SkillJson.problems(obj, schema).isNotEmpty()) return null
    // An explicit null gives no Long here and so no match.
    val id = (obj["agent_id"] as? JsonPrimitive)?.longOrNull ?: return null
    // With an empty option list every answer is no match.
    return id.takeIf { chosen -> options.any { it.id == chosen } }
  }

  // The speaker must not be able to close their own tags and write outside them.
  private fun safe(text: String): String = text.trim().replace('<', '(').replace('>', ')')
}
