/*
 * Builds the request that asks a model to move folder-specific lines out of the user's MEMORY.md,
 * then reads and checks the answer. request packs the memory text and the (path, description)
 * folder pairs into one user message and asks for JSON matching schema. parse turns the reply into
 * a SplitAnswer, or null when it does not fit. valid then compares that answer with the original
 * text and the given paths, so it needs parse to run first.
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

internal object MemorySplitPrompt {
    const val ID = "memory-split"
    const val MAX_OUTPUT_TOKENS = 4_000

    /**
     * Parsed once, when the object is first used; the cast fails then if the text is not a JSON
     * object. The same schema is sent as the output spec and used again in parse to check the
     * reply.
     */
    val schema: JsonObject = Json.parseToJsonElement(
        """
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["memory", "moved", "change"],
          "properties": {
            "memory": { "type": "string" },
            "moved": {
              "type": "array",
              "items": {
                "type": "object",
                "additionalProperties": false,
                "required": ["folder", "lines"],
                "properties": {
                  "folder": { "type": "string" },
                  "lines": { "type": "array", "items": { "type": "string" } }
                }
              }
            },
            "change": { "type": ["string", "null"] }
          }
        }
        """.trimIndent(),
    ) as JsonObject

    val SYSTEM = """
        You keep the user's MEMORY.md, a short Markdown file that Aparte, a notebook that also records meetings, sends to the AI models in every request so they know who the user is. Aparte now also keeps a memory for each folder, sent only when a request is about that folder. Move out of MEMORY.md what belongs to one folder only, so MEMORY.md gets smaller.
        You receive MEMORY.md and the user's folders, each with its path and one line saying what it gathers.
        Rules:
        - move a line only when it is clearly about one folder: a project, a topic, a person or a recurring meeting that belongs to that folder alone;
        - keep in MEMORY.md what is about the user everywhere: who they are, their role, whether they lead people or look for a job, their preferences, and the people and routine that are not tied to one folder;
        - copy every moved line exactly as it is in MEMORY.md, and keep every other line exactly as it is, with its sections and order;
        - when unsure, keep the line in MEMORY.md;
        - never invent, merge or rewrite a line.
        Answer with the new MEMORY.md in "memory", the moved lines grouped by folder in "moved", each with the folder path exactly as given, and one short sentence in "change" saying what moved, in the file's language, starting with −. When nothing should move, return MEMORY.md as it is, "moved" empty and "change" null.
        """.trimIndent()

    /**
     * Each folder pair becomes one "- path: line" row, so ("Work", "client notes") is sent as "-
     * Work: client notes"; the memory itself is wrapped in <memory> tags.
     */
    fun request(model: String, memory: String, folders: List<Pair<String, String>>): LlmRequest = LlmRequest(
        model,
        SYSTEM,
        listOf(
            LlmMessage(
                Role.USER,
                listOf(
                    ContentPart("Current MEMORY.md:\n<memory>\n$memory\n</memory>"),
                    ContentPart("Folders:\n" + folders.joinToString("\n") { (path, line) -> "- $path: $line" }),
                ),
            ),
        ),
        MAX_OUTPUT_TOKENS,
        OutputSpec.Json(ID, schema),
        Effort.LOW,
    )

    fun parse(text: String): SplitAnswer? {
        val root = SkillJson.parse(text) as? JsonObject ?: return null
        // Any schema problem rejects the whole answer rather than keeping the parts that fit.
        if (SkillJson.problems(root, schema).isNotEmpty()) return null
        // A blank memory counts as a failure, so a reply can never empty MEMORY.md.
        val memory = (root["memory"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        // Entries without a folder string are skipped; lines are trimmed and blank ones dropped.
        val moved = (root["moved"] as? JsonArray).orEmpty().mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            val folder = (item["folder"] as? JsonPrimitive)?.contentOrNull?.trim() ?: return@mapNotNull null
            val lines = (item["lines"] as? JsonArray).orEmpty().mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull?.trim()
            }.filter { it.isNotEmpty() }
            folder to lines
        }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, lines) -> lines.flatten().distinct() }
            .filterValues { it.isNotEmpty() }
        // A missing, null or blank change becomes null.
        val change = root["change"].let { it as? JsonPrimitive }
            ?.takeIf { it !is JsonNull }
            ?.contentOrNull
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return SplitAnswer(memory = memory, moved = moved, change = change)
    }

    // The moved lines must be lines the model did not keep, and exactly those,
    // under paths it was given: otherwise it invented or rewrote one of them.
    fun valid(before: String, answer: SplitAnswer, paths: Set<String>): Boolean {
        // Both sides are compared as trimmed, non-blank lines, so changes in indentation or blank
        // lines alone do not count.
        val before = lines(before)
        val after = lines(answer.memory)
        // The kept text may only drop lines, never add or reword one; how often a repeated line
        // occurs is not checked.
        if (!before.containsAll(after)) return false
        // Removing by value drops every copy of a line that is still kept.
        val removed = before - after.toSet()
        // Headings must stay: removing any line that starts with # fails.
        if (removed.any { it.startsWith("#") }) return false
        // Lines under paths the model was not given are left out here, so they stay in removed and
        // make the last check fail.
        val moved = answer.moved.filterKeys { it in paths }.values.flatten()
        if (moved.any { it !in removed }) return false
        // Before "# Work", "a", "b" and memory "# Work", "a" give removed ["b"]; moved {"Work":
        // ["b"]} with "Work" in paths returns true, but the same line under an unknown path leaves
        // moved empty and returns false.
        return removed.toSet() == moved.toSet()
    }

    private fun lines(text: String): List<String> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
}
