package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.core.model.Segment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The sentence-fix skill: given a transcript sentence and the turns around
 * it, propose a correction for automatic speech recognition mistakes.
 *
 * The schema carries an explicit "changed" flag so "nothing to fix" is a
 * signal rather than a guess.
 */
object SentenceFixPrompt {

    /**
     * Also names the JSON output, as "sentence_fix" once '-' becomes '_', and keys the model
     * setting.
     */
    const val ID = "sentence-fix"

    /** Neighbors on each side of the target sentence. */
    const val NEIGHBORS = 8
    /** The window never carries more than this many transcript characters. */
    const val MAX_CONTEXT_CHARS = 8000
    /** Output token ceiling for the one-sentence correction. */
    const val MAX_OUTPUT_TOKENS = 1000

    // ── PROMPT:sentence-fix:BEGIN ──
    private const val BASE = """You correct speech recognition errors in one sentence of a meeting transcript. You receive turns around the sentence, in the format "#id speaker: text", and the sentence to correct.
Fix only what the recognizer got wrong:
- misheard or swapped words;
- names of people, products, companies and places, acronyms and jargon, using the other turns, the meeting details and what you know about the user;
- wrong word boundaries, punctuation and capitalization.
Keep everything else exactly as spoken: the words, their order, the tone, filler words, repetitions and the language. Never summarize, rephrase, translate, complete or add anything. When unsure about a word, keep it.
Answer with:
- text: the corrected sentence, or the sentence unchanged when nothing is clearly wrong.
- changed: true when you changed anything, false otherwise."""
    // ── PROMPT:sentence-fix:END ──

    // The provider guarantees shape only; acceptance rules stay local.
    val schema: JsonObject = Json.parseToJsonElement(
        """{
  "type": "object",
  "additionalProperties": false,
  "required": ["text", "changed"],
  "properties": {
    "text": { "type": "string" },
    "changed": { "type": "boolean" }
  }
}""",
    ) as JsonObject

    /**
     * Memory follows the base prompt after a blank line; with null memory the prompt is the base
     * alone.
     */
    fun system(memory: String? = null) = listOfNotNull(BASE, memory).joinToString("\n\n")

    fun request(
        model: String,
        meeting: MeetingContext,
        /** The window's `#id speaker: text` lines, oldest first. */
        transcript: String,
        /** The sentence under correction — the exact stored text, boundary trims only. */
        sentence: String,
        /** Position marker in the timeline, for the model's orientation. */
        seq: Int,
        memory: String? = null,
    ) = LlmRequest(
        model = model,
        system = system(memory),
        messages = listOf(
            LlmMessage(
                role = Role.USER,
                parts = listOf(
                    // Meeting kind, background and the transcript window.
                    ContentPart(
                        listOfNotNull(
                            Prompts.kind(meeting),
                            Prompts.background(meeting),
                            Prompts.header(meeting) + transcript,
                        ).joinToString("\n"),
                    ),
                    // Task instruction last.
                    ContentPart(
                        "Correct this sentence from turn #$seq:\n" +
                            "<sentence>\n${sentence.trim()}\n</sentence>",
                    ),
                ),
            ),
        ),
        maxOutputTokens = MAX_OUTPUT_TOKENS,
        output = OutputSpec.Json(name = ID.replace('-', '_'), schema = schema),
        effort = Effort.LOW,
    )

    /**
     * Null for non-object text, any schema problem, or a missing or mistyped field; callers treat
     * null as a failed answer.
     */
    fun parse(text: String): SentenceFixAnswer? {
        val json = SkillJson.parse(text) as? JsonObject ?: return null
        if (SkillJson.problems(json, schema).isNotEmpty()) return null
        return SentenceFixAnswer(
            text = (json["text"] as? JsonPrimitive)?.contentOrNull ?: return null,
            changed = (json["changed"] as? JsonPrimitive)?.booleanOrNull ?: return null,
        )
    }

    /**
     * The timeline slice the model reads around [target]: the sentence itself
     * plus up to [NEIGHBORS] turns on each side, nearest first, skipping any
     * turn that would push the slice past [MAX_CONTEXT_CHARS].
     */
    fun window(segments: List<Segment>, target: Segment): List<Segment> {
        // Sorting by start, then seq, makes index neighbors timeline neighbors whatever the input
        // order.
        val ordered = segments.sortedWith(compareBy<Segment> { it.startMs }.thenBy { it.seq })
        val center = ordered.indexOfFirst { it.id == target.id }
        // A target absent from the list gets no context, only itself.
        if (center < 0) return listOf(target)
        val kept = ArrayDeque<Segment>().apply { addFirst(target) }
        // The target always counts first and stays even above MAX_CONTEXT_CHARS; then only
        // neighbors with empty text still fit.
        var chars = target.text.length
        for (distance in 1..NEIGHBORS) {
            // At each distance the earlier turn is tried first, so it wins when one budget slot
            // remains; getOrNull drops positions past either end.
            for (neighbor in listOfNotNull(ordered.getOrNull(center - distance), ordered.getOrNull(center + distance))) {
                // Continue, not break: a long turn is skipped but farther, shorter ones may still
                // fit, so the window can have gaps. Example: target 3000 chars, a 5500-char
                // neighbor at distance 1 is skipped (8500 > 8000), a 2000-char one at distance 2
                // is kept.
                if (chars + neighbor.text.length > MAX_CONTEXT_CHARS) continue
                chars += neighbor.text.length
                // Re-establish timeline order: before-target neighbors go in
                // front, after-target at the back, ties broken by seq.
                if (neighbor.startMs < target.startMs || neighbor.startMs == target.startMs && neighbor.seq < target.seq)
                    // Distances only grow, so each earlier neighbor is older than everything
                    // already in front.
                    kept.addFirst(neighbor)
                else kept.addLast(neighbor)
            }
        }
        return kept.toList()
    }

}
