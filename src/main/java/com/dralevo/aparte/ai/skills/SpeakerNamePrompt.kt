/*
 * Builds a structured-output LLM request that asks which name each labelled meeting participant
 * was called by, then reads the JSON reply back into answers. The system prompt comes from system,
 * and request adds a user message with the meeting header, the transcript and the labels asked
 * about. The reply is limited by schema. parse checks the reply against that same schema before
 * reading any entry, so a change to the schema affects both the request and the parsing of its
 * reply.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Finds the names of the participants of a meeting, by how they are spoken to and how they
 * introduce themselves, with MEMORY.md as a weaker second source.
 */
object SpeakerNamePrompt {

    /**
     * Also used as the output spec name, with hyphens replaced by underscores, which gives
     * "speaker_names".
     */
    const val ID = "speaker-names"
    /**
     * Upper bound on the reply's tokens, passed with every request.
     */
    const val MAX_OUTPUT_TOKENS = 1_000

    /** Everyone asked about, each with the evidence behind the answer. */
    val schema: JsonObject = Json.parseToJsonElement(
        """
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["people"],
          "properties": {
            "people": {
              "type": "array",
              "items": {
                "type": "object",
                "additionalProperties": false,
                "required": ["speaker", "name", "evidence", "memory"],
                "properties": {
                  "speaker": {"type": "string"},
                  "name": {"type": ["string", "null"]},
                  "evidence": {"type": "array", "items": {"type": "integer"}},
                  "memory": {"type": ["string", "null"]}
                }
              }
            }
          }
        }
        """.trimIndent(),
    ) as JsonObject

    /** How to use MEMORY.md, appended to the system prompt after the memory itself. */
    private val MEMORY_RULES =
        """The user's MEMORY.md is a second, weaker source of names. Use it only when no name is said in the meeting for that participant:
- MEMORY.md lists who takes part in a recurring meeting, with their role ("Daily Pagamentos: Ana (PO), Bruno (iOS)");
- this meeting is that meeting, by its title, context or topic;
- what the participant says clearly matches one role (the person who prioritizes the backlog, the one who talks about the iOS app).
Then give that name, an empty evidence list and, in memory, the MEMORY.md line it came from, copied exactly. Otherwise, memory is null."""

    /**
     * listOfNotNull drops the memory section when memory is null, leaving only the base
     * instructions. Otherwise the memory text is followed by MEMORY_RULES, and the two sections
     * are joined by a blank line.
     */
    fun system(you: String, memory: String? = null): String =
        listOfNotNull(base(you), memory?.let { "$it\n\n$MEMORY_RULES" }).joinToString("\n\n")

    /**
     * The recorder's label appears twice: once to identify that person in the transcript and once
     * in the rule against naming them. It must match how the recorder appears in the transcript
     * lines.
     */
    private fun base(you: String) =
        """
        You find the names of the people in a recorded meeting. You receive the transcript of one meeting.
        Each line is a turn in the format "#id speaker: text". Consecutive speech of the same speaker shares one line and the id of its first segment. Lines like [0:15] mark the elapsed time.
        "$you" is the person who recorded the meeting. P1, P2… are the other participants without a name yet. Participants that already have a name appear by that name.
        For each participant you are asked about, give the name used for them in the conversation:
        - someone calls them by name ("Thanks, Ana", "João, can you take this one?"), and the next turn is theirs or clearly answers it;
        - they introduce themselves ("Hi, I'm Ana", "Aqui é o João").
        Answer with one entry per participant you were asked about:
        - speaker: the label, exactly as asked (P2).
        - name: the name as it was said, or null.
        - evidence: the ids of the turns where the name is said. The name must appear in the text of each of these turns.
        - memory: null, unless the rules below say otherwise.
        Never guess. Never infer a name from the tone, the voice, the role or the way someone speaks. Never give "$you" a name, and never give one name to two participants. When in doubt, use null.
        """.trimIndent()

    /**
     * The header and transcript form one part marked cacheable. The label list is a separate,
     * later part, so only the question changes between calls about the same transcript. For labels
     * ["P1", "P2"], the second part reads "Find the names of these participants: P1, P2."
     */
    fun request(
        model: String,
        meeting: MeetingContext,
        transcript: String,
        labels: List<String>,
        memory: String? = null,
    ): LlmRequest = LlmRequest(
        model = model,
        system = system(you = ContextBuilder.you(Prompts.language(meeting.language)), memory = memory),
        messages = listOf(
            LlmMessage(
                Role.USER,
                listOf(
                    ContentPart(Prompts.header(meeting) + transcript, cacheable = true),
                    ContentPart("Find the names of these participants: ${labels.joinToString(", ")}."),
                ),
            ),
        ),
        maxOutputTokens = MAX_OUTPUT_TOKENS,
        output = OutputSpec.Json(ID.replace('-', '_'), schema),
        effort = Effort.LOW,
    )

    /**
     * Parses the reply into an empty-but-present list, or null when it does not fit the schema.
     * No names is a valid result, so this distinguishes "asked, nothing found" from a reply that
     * never answered at all.
     */
    fun parse(text: String): List<SpeakerNameAnswer>? {
        // Text that does not parse, or that parses to anything other than a JSON object, gives
        // null.
        val root = SkillJson.parse(text) as? JsonObject ?: return null
        // Any schema problem rejects the whole reply, instead of keeping the entries that do fit.
        if (SkillJson.problems(root, schema).isNotEmpty()) return null

        // "people" is required by the schema, so a reply that reaches this point is expected to
        // carry it. The cast still falls back to null.
        val people = root["people"] as? JsonArray ?: return null
        // An empty "people" array yields an empty list, not null. Entries keep the reply's order,
        // and any entry that is not an object is dropped.
        return people.mapNotNull { element ->
            val entry = element as? JsonObject ?: return@mapNotNull null
            // contentOrNull returns null for a JSON null, so an entry without a usable speaker
            // label is skipped.
            val speaker = (entry["speaker"] as? JsonPrimitive)?.contentOrNull
                ?: return@mapNotNull null
            // JSON null in name or memory becomes Kotlin null. Evidence keeps only integer
            // elements and becomes an empty list if it is missing. For example,
            // {"speaker":"P2","name":"Ana","evidence":[4,9],"memory":null} gives
            // SpeakerNameAnswer("P2", "Ana", [4, 9], null).
            SpeakerNameAnswer(
                speaker,
                (entry["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull,
                (entry["evidence"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                    ?: emptyList(),
                (entry["memory"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull,
            )
        }
    }
}
