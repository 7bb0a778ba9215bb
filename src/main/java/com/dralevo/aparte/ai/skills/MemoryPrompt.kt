/*
 * Builds the model requests that ask for an updated MEMORY.md after one meeting or one note, and
 * reads the model's JSON answer back. Both request builders send the same system prompt, output
 * cap, schema and low effort. Each sends one user message with two parts: the current file under a
 * header giving its length, then the meeting or note facts. parse checks the reply against the
 * same schema and returns a MemoryChange only when both "memory" and "change" hold non-blank text,
 * so a reply with nothing new and a malformed reply both give null.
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

object MemoryPrompt {
    const val ID = "memory"

    /** Size the model is asked to keep MEMORY.md under. */
    const val TARGET_CHARS = 7000
    /**
     * The reply carries the whole file rather than a diff, so this cap has to leave room for a
     * file near TARGET_CHARS characters plus the change sentence.
     */
    const val MAX_OUTPUT_TOKENS = 4000

    /**
     * TARGET_CHARS is interpolated here when the object is initialised, so changing the constant
     * also changes the limit the prompt states. The limit is only asked of the model; no code in
     * this object enforces it.
     */
    val SYSTEM = """
        You keep the user's MEMORY.md, a short Markdown file that Aparte, a notebook that also records meetings, sends to the AI models so they know who the user is. You receive the current file and either the facts of one meeting the user just recorded or one note the user just wrote or edited.
        Update the file with what this meeting or note shows about the user, each fact in its section. Keep only what helps future answers:
        - About me: the user's role and area, whether they lead people (manager, lead, director) or not, and whether they are looking for a job (interviews as a candidate, recruiter calls, offers). Write the job search only when the meeting or note makes it clear;
        - People and groups: the people and teams the user works or lives with, only by the names in "People named by the user" or written by the user in the note, each with their role when it shows ("Ana (PO), Bruno (iOS)");
        - Projects and topics: projects, deadlines and decisions that will matter in the next weeks;
        - Routine: recurring meetings, with name, weekday and time, how often, who attends and what they are for. When a meeting looks like one already listed, update it instead of adding another;
        - Preferences: how the user likes answers, when it shows.
        Rules:
        - keep the file's sections and language, and keep everything the user wrote unless the meeting or note clearly replaces it;
        - write short bullet points, drop details that will not matter in a few weeks and keep the whole file under $TARGET_CHARS characters. The request says how long the file is now: when it is near the limit, shorten the wording and drop what matters least before adding anything;
        - never write health, religion, politics, sexual orientation, ethnicity, union membership, finances, passwords, keys or documents, and never write anything about the other people in the meeting beyond their name, when the user gave it, and their role;
        - never write private data that could identify, locate or defraud the user: emails, phone numbers, addresses, postal codes, document numbers (CPF, RG, passport), card, bank or Pix details, passwords, PINs, API keys, tokens or one-time codes. Placeholders such as [EMAIL_1] stand for those values: never copy a placeholder into the file, write the fact without it ("prefers to be reached by email");
        - never invent: when the meeting or note shows nothing new about the user, return the file as it is and "change" null;
        - from a note, learn only lasting facts about the user, mostly from the lines the user just added: a project, a deadline, a person and their role, a habit or a preference. Never copy the note into the file: a shopping list, a recipe or a trip itinerary is not a fact about the user, though "planning a trip to Lisbon in March" can go in Projects and topics;
        - when the meeting has not happened yet, learn only from what the user wrote to prepare for it, and never write what was decided in it;
        - when the request says the meeting or note is in a folder that has its own memory, Aparte keeps that folder's facts there: its projects, topics, deadlines, the people who show up only in it and its recurring meetings stay out of MEMORY.md. Write here only what is about the user across folders, such as their role, job search, preferences and the people they meet everywhere.
        Answer with the whole updated file in "memory" and, when something changed, one short sentence in "change" saying what, in the file's language, starting with + for an addition, ~ for a change or − for a removal.
    """.trimIndent()

    /**
     * The same schema goes to the model through OutputSpec.Json and is checked again in parse.
     * Both fields are required, no extra fields are allowed, and only "change" may be null.
     */
    val schema: JsonObject = Json.parseToJsonElement("""
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["memory", "change"],
          "properties": {
            "memory": { "type": "string" },
            "change": { "type": ["string", "null"] }
          }
        }
    """.trimIndent()) as JsonObject

    fun request(model: String, memory: String, facts: MeetingFacts): LlmRequest {
        // The first part is the current file wrapped in <memory> tags under its size header.
        // listOfNotNull drops each missing optional fact, and the remaining lines are joined with
        // blank lines between them.
        val content = listOf(
            "${current(memory)}\n<memory>\n${memory}\n</memory>",
            listOfNotNull(
                "Meeting: ${facts.title}",
                if (facts.planned) "Not held yet. The user prepared it on ${facts.weekday}, ${facts.date}, ${facts.time}"
                else "When: ${facts.weekday}, ${facts.date}, ${facts.time}${facts.minutes?.let { ", $it min" } ?: ""}",
                facts.type?.let { "Kind of meeting: $it" },
                facts.group?.let { "Group in the app: $it" },
                facts.folderMemory?.let { "This folder has its own memory, which says: $it" },
                facts.people.takeIf { it.isNotEmpty() }?.let { "People named by the user: ${it.joinToString(", ")}" },
                facts.context?.let { "Context written by the user before the meeting:\n$it" },
                facts.prep?.let { "Preparation the user wrote:\n$it" },
                facts.summary?.let { "Summary of the meeting:\n$it" },
            ).joinToString("\n\n"),
        ).map { ContentPart(it) }
        // Both builders return the same request shape and differ only in the second content part.
        return LlmRequest(model, SYSTEM, listOf(LlmMessage(Role.USER, content)), MAX_OUTPUT_TOKENS, OutputSpec.Json("memory", schema), Effort.LOW)
    }

    fun noteRequest(model: String, memory: String, note: NoteFacts): LlmRequest {
        // Title, added lines and whole note are always sent, and only folder and folderMemory are
        // optional. The prompt tells the model to learn mostly from the added lines.
        val content = listOf(
            "${current(memory)}\n<memory>\n${memory}\n</memory>",
            listOfNotNull(
                "Note: ${note.title}",
                note.folder?.let { "Folder in the app: $it" },
                note.folderMemory?.let { "This folder has its own memory, which says: $it" },
                "Lines the user just added or changed:\n${note.added}",
                "Whole note:\n${note.text}",
            ).joinToString("\n\n"),
        ).map { ContentPart(it) }
        return LlmRequest(model, SYSTEM, listOf(LlmMessage(Role.USER, content)), MAX_OUTPUT_TOKENS, OutputSpec.Json("memory", schema), Effort.LOW)
    }

    /**
     * Length counts Kotlin String characters. For example, a 6500-character file yields "Current
     * MEMORY.md (6500 of 7000 characters):".
     */
    fun current(memory: String) = "Current MEMORY.md (${memory.length} of $TARGET_CHARS characters):"

    fun parse(text: String): MemoryChange? {
        // Any reply that SkillJson does not turn into a JSON object gives null.
        val json = SkillJson.parse(text) as? JsonObject ?: return null
        // Any schema problem rejects the whole reply.
        if (SkillJson.problems(json, schema).isNotEmpty()) return null
        // A memory value that is trimmed to empty is treated like a missing one, so an empty file
        // is never returned.
        val memory = (json["memory"] as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null } ?: return null
        // A JSON null change is filtered out first, so the "nothing new" answer the prompt asks
        // for ends here with null.
        val change = (json["change"]?.takeIf { it !is JsonNull } as? JsonPrimitive)?.contentOrNull?.trim() ?: return null
        // A change that is blank after trimming also gives null, so every MemoryChange carries a
        // non-empty change sentence.
        return MemoryChange(memory, change.ifEmpty { null } ?: return null)
    }
}
