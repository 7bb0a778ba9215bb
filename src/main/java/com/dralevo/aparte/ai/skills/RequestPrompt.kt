/*
 * Turns one typed request into a structured-output model call and maps the model's JSON answer
 * back to a RequestRoute. The request lists the user's assistants and any attached file names in
 * tagged blocks, and the shared schema pins the answer to one target, an optional assistant id and
 * a code flag. parse checks the answer against the same schema before reading it. The same agents
 * list should be given to both calls, since parse accepts only assistant ids from that list.
 */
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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object RequestPrompt {

    const val ID = "request-route"

    const val MAX_OUTPUT_TOKENS = 500

    /**
     * Each target string appears in the schema enum, in SYSTEM and in parse, so one constant keeps
     * all three in step.
     */
    private const val ASK = "ask"
    private const val SUMMARY = "summary"
    private const val NEXT_STEPS = "next_steps"
    private const val AGENT = "agent"
    private const val COMMAND = "command"

    /**
     * With additionalProperties false and all three fields required, parse rejects answers that
     * carry extra fields or leave one out.
     */
    val schema: JsonObject =
        Json.parseToJsonElement(
            """
            {
              "type": "object",
              "additionalProperties": false,
              "required": ["target", "agent_id", "code"],
              "properties": {
                "target": { "type": "string", "enum": ["$ASK", "$SUMMARY", "$NEXT_STEPS", "$AGENT", "$COMMAND"] },
                "agent_id": { "type": ["integer", "null"] },
                "code": { "type": "boolean" }
              }
            }
            """.trimIndent(),
        ) as JsonObject

    val SYSTEM = """You route one request that the user typed in a meeting assistant. Pick exactly one target:
- "$SUMMARY" when the user asks for a summary or recap of the whole meeting, with no other question;
- "$NEXT_STEPS" when the user asks for the decisions, next steps, action items or tasks of the meeting, with no other question;
- "$AGENT" when one of the assistants in <assistants> clearly matches what the request asks for; put its id in "agent_id";
- "$COMMAND" when the user tells the app to do something instead of asking a question, such as opening the settings, starting, pausing or stopping the recording, opening, creating, renaming, deleting, exporting or copying a meeting, a note or a folder, searching, showing or hiding a panel, or syncing now;
- "$ASK" for anything else, including questions about the meeting and general questions.
"agent_id" is null unless the target is "$AGENT".
"code" is true when the user wants code written, fixed, explained or reviewed, such as solving a programming problem, and false otherwise."""

    /**
     * Appended to SYSTEM only when files are attached; otherwise the model never sees this rule.
     */
    val FILES =
        """The request comes with files the user attached, listed by name in <files>. "$SUMMARY" and """ +
            """"$NEXT_STEPS" are only about the meeting itself: when the request is about the attached files, """ +
            """such as summarizing or explaining them, pick "$ASK", unless an assistant in <assistants> """ +
            """or a command clearly matches it."""

    fun request(
        model: String,
        text: String,
        agents: List<RouteOption>,
        files: List<String> = emptyList(),
    ): LlmRequest {
        // Triggers go through safe, so angle brackets typed by the user cannot close or open the
        // assistants block.
        val listed = agents.joinToString("\n") { "<assistant id=\"${it.id}\">${it.trigger.safe()}</assistant>" }
        // Only the file names are listed, never their contents.
        val attached =
            if (files.isEmpty()) {
                ""
            } else {
                "<files>\n${files.joinToString("\n") { "< file>${ChatFiles.safe(it).safe()}< /file>" }}\n" +
                    "</files>\n\n"
            }
        // The output name is ID with dashes turned to underscores: "request-route" becomes
        // "request_route".
        return LlmRequest(
            model = model,
            system = if (files.isEmpty()) SYSTEM else "$SYSTEM\n$FILES",
            messages =
                listOf(
                    LlmMessage(
                        Role.USER,
                        listOf(
                            ContentPart(
                                "<assistants>\n$listed\n</assistants>\n\n" +
                                    attached +
                                    "Request:\n<request>${text.safe()}</request>",
                            ),
                        ),
                    ),
                ),
            maxOutputTokens = MAX_OUTPUT_TOKENS,
            output = OutputSpec.Json(ID.replace('-', '_'), schema),
            effort = Effort.LOW,
        )
    }

    /** Null when the answer is not a route the app can act on. */
    fun parse(
        text: String,
        agents: List<RouteOption>,
    ): RequestRoute? {
        val root = SkillJson.parse(text) as? JsonObject ?: return null
        // An answer that parses as JSON but breaks the schema still yields null rather than a
        // partial route.
        if (SkillJson.problems(root, schema).isNotEmpty()) return null
        // The false fallback covers a missing or non-boolean value.
        val toCode = (root["code"] as? JsonPrimitive)?.booleanOrNull ?: false
        return when ((root["target"] as? JsonPrimitive)?.contentOrNull) {
            // The route carries the built-in skill id, which is hyphenated for next steps, unlike
            // the underscored target "next_steps".
            SUMMARY -> RequestRoute.Run("summary")
            NEXT_STEPS -> RequestRoute.Run("next-steps")
            ASK -> RequestRoute.Ask(toCode)
            // An id not among the given agents falls back to Ask: with agents 3 and 5 and agent_id
            // 7, the result is Ask with the code flag kept.
            AGENT ->
                (root["agent_id"] as? JsonPrimitive)?.longOrNull
                    ?.takeIf { id -> agents.any { it.id == id } }
                    ?.let { RequestRoute.Agent(it, toCode) }
                    ?: RequestRoute.Ask(toCode)
            COMMAND -> RequestRoute.Command
            else -> null
        }
    }

    /**
     * Brackets become parentheses rather than being removed, so " <b> " turns into "(b)" and the
     * wording survives.
     */
    private fun String.safe() = trim().replace('<', '(').replace('>', ')')
}
