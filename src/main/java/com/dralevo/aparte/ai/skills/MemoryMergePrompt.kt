/*
 * Builds the model request that reconciles a MEMORY.md edited on two devices at once. A
 * MemoryConflict and the current file go into `request`, which puts the newer text, the older text
 * and the current file into one user message. That message is sent with the fixed SYSTEM
 * instructions and asks for a JSON answer checked against MemoryPrompt.schema.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role

/** Fuses a diverged MEMORY.md into one that keeps every piece of information of both. */
object MemoryMergePrompt {
  /**
   * Names the JSON output spec, so the structured answer is tied to this prompt.
   */
  const val ID = "memory-merge"

  /**
   * The model must keep every fact from both versions and prefer the newer wording unless the
   * older is more specific. It must stay under 7000 characters, reply in the fields "memory" and
   * "change", and start the change note with ~.
   */
  val SYSTEM =
    "You keep the user's MEMORY.md, a short Markdown file that Ledgerly, a notebook that also " +
      "records meetings, sends to the AI models so they know who the user is. The app syncs this " +
      "file between the user's devices, and two devices changed it at the same time. You receive " +
      "the newer version, the older version and the current file, which already has the lines of " +
      "both.\n" +
      "Merge them into one file without losing information:\n" +
      "- keep every fact that appears in either version: role and area, whether the user leads " +
      "people or is looking for a job, people and groups, projects and topics, routine and " +
      "recurring meetings, preferences and anything else the user wrote;\n" +
      "- when the two versions say different things about the same fact, keep the newer one, " +
      "unless the older one is more complete or more specific;\n" +
      "- remove only exact or near-exact duplicates, merging their details into one bullet;\n" +
      "- keep the sections, their order and the language of the newer version, and put each fact " +
      "in its section;\n" +
      "- write short bullet points and keep the whole file under 7000 characters. When it does " +
      "not fit, shorten the wording before dropping any fact;\n" +
      "- never invent anything that is not in the versions you received.\n" +
      "Answer with the whole merged file in \"memory\" and one short sentence in \"change\" saying " +
      "what was merged, in the file's language, starting with ~."

  /**
   * Parts go in the order newer, older, current, each wrapped in its own tag so the model can tell
   * the versions apart. The current file is preceded by the text from MemoryPrompt.current.
   */
  fun request(model: String, current: String, conflict: MemoryConflict) =
    LlmRequest(
      model = model,
      system = SYSTEM,
      messages =
        listOf(
          LlmMessage(
            Role.USER,
            listOf(
              ContentPart(
                "Newer version:\n<newer>\n${conflict.newer}\n</newer>"
              ),
              ContentPart(
                "Older version:\n<older>\n${conflict.older}\n</older>"
              ),
              ContentPart(
                "${MemoryPrompt.current(current)}\n<memory>\n$current\n</memory>"
              ),
            ),
          )
        ),
      maxOutputTokens = 4000,
      output = OutputSpec.Json(ID, MemoryPrompt.schema),
      effort = Effort.LOW,
    )
}
