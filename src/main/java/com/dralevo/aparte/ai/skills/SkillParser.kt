/*
 * Turns a skill markdown file into a validated Skill. parse separates the frontmatter map from the
 * body, then splits the body at the first "## Reduce" line into the instruction and the reduce
 * text. validate checks each header key and records every fault in one shared list. It throws
 * SkillFormatException only after all checks have run, so a single error lists every problem. The
 * Skill is built only when that list is empty.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.Effort
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object SkillParser {
    /**
     * Used as maxOutputTokens when the header has no max_tokens.
     */
    const val DEFAULT_MAX_OUTPUT_TOKENS = 16_000

    private val json = Json

    /**
     * Parses a skill markdown file, validating every field. [files] maps the file names referenced
     * in the frontmatter (`schema:`) to their content.
     */
    fun parse(file: String, text: String, files: Map<String, String>): Skill {
        val (header, body) = HeaderFile.split(file, text)
        val lines = body.lines()
        // Lines are trimmed before comparing, so an indented marker still counts. Only the first
        // marker splits the body, and any later one stays inside the reduce text.
        val reduceAt = lines.indexOfFirst { it.trim() == REDUCE }
        // For the lines "A", "## Reduce", "B", instruction is "A" and reduce is "B". Without a
        // marker, the whole body is the instruction and reduce is null.
        val instruction = (if (reduceAt < 0) body else lines.take(reduceAt).joinToString("\n")).trim()
        val reduce = if (reduceAt < 0) null else lines.drop(reduceAt + 1).joinToString("\n").trim()
        return validate(file, header, instruction, reduce, files)
    }

    private fun validate(
        file: String,
        header: Map<String, String>,
        instruction: String,
        reduce: String?,
        files: Map<String, String>,
    ): Skill {
        val problems = mutableListOf<String>()

        // An absent key and an empty value both record "missing key" and yield "", so the
        // remaining checks still run.
        fun required(key: String): String =
            header[key]?.takeIf { it.isNotEmpty() } ?: run {
                problems += "missing $key"
                ""
            }

        // An absent key returns default and records "missing" only when not optional. A present
        // value that is not among the options is matched case-sensitively and records "invalid",
        // yielding null even for optional keys.
        fun <T> choice(
            key: String,
            options: Map<String, T>,
            default: T? = null,
            optional: Boolean = false,
        ): T? {
            val raw = header[key] ?: run {
                if (!optional) problems += "missing $key"
                return default
            }
            return options[raw] ?: run {
                problems += "invalid $key: $raw"
                null
            }
        }

        val id = required("id")
        // The value must parse as a positive Int, so "0" or "x" adds "invalid version". An absent
        // key adds only "missing version" via required.
        val version = required("version").toIntOrNull()?.takeIf { it > 0 }.also {
            if (header["version"] != null && it == null) problems += "invalid version"
        }
        val name = required("name")
        val description = required("description")
        // An empty command counts as absent. Any other command must match COMMAND, for example
        // "/summary".
        val command = header["command"]?.takeIf { it.isNotEmpty() }.also { command ->
            if (command != null && !COMMAND.matches(command)) problems += "invalid command: $command"
        }
        val input = choice(
            "input",
            mapOf(
                "transcript" to SkillInput.TRANSCRIPT,
                "transcript+question" to SkillInput.TRANSCRIPT_QUESTION,
            ),
        )
        val output = choice(
            "output",
            mapOf("markdown" to SkillOutput.MARKDOWN, "json" to SkillOutput.JSON),
        )
        val render = choice(
            "render",
            mapOf(
                "markdown" to SkillRender.MARKDOWN,
                "checklist" to SkillRender.CHECKLIST,
                "answer" to SkillRender.ANSWER,
                "insight" to SkillRender.INSIGHT,
            ),
        )
        val effort = choice(
            "effort",
            mapOf("low" to Effort.LOW, "medium" to Effort.MEDIUM, "high" to Effort.HIGH),
            default = null,
            optional = true,
        )
        val strategy = choice(
            "strategy",
            mapOf("auto" to SkillStrategy.AUTO, "single" to SkillStrategy.SINGLE, "chunked" to SkillStrategy.CHUNKED),
            default = SkillStrategy.AUTO,
            optional = true,
        )
        val context = choice(
            "context",
            mapOf("meeting" to true, "none" to false),
            default = true,
            optional = true,
        )
        val listed = choice(
            "listed",
            mapOf("true" to true, "false" to false),
            default = true,
            optional = true,
        )

        // "model" lets the skill draw on knowledge outside the meeting; defaults to meeting only.
        val knowledge = choice(
            "knowledge",
            mapOf("meeting" to false, "model" to true),
            default = false,
            optional = true,
        )

        // The value is in seconds and becomes milliseconds, so "90" gives Recent(90000). "none"
        // gives None, an absent key gives All, and a bad value records a problem and falls back to
        // All.
        val window = header["window"]?.let {
            when {
                it == "none" -> SkillWindow.None
                else -> it.toLongOrNull()?.takeIf { s -> s > 0 }
                    ?.let { s -> SkillWindow.Recent(s * 1000) }
                    ?: run {
                        problems += "invalid window"
                        SkillWindow.All
                    }
            }
        } ?: SkillWindow.All

        // An absent key leaves null so the default applies later, while "0" or "abc" records a
        // problem.
        val maxTokens = header["max_tokens"]?.let {
            it.toIntOrNull()?.takeIf { n -> n > 0 } ?: run {
                problems += "invalid max_tokens"
                null
            }
        }

        val schemaFile = header["schema"]
        // JSON output requires a schema key. Any other output takes a schema only if one is named,
        // and parses it the same way.
        val schema: JsonObject? = when {
            output == SkillOutput.JSON && schemaFile == null -> {
                problems += "json output needs a schema"
                null
            }
            schemaFile == null -> null
            else -> files[schemaFile]?.let { content ->
                try {
                    // Content that parses but is not an object fails the cast and is reported like
                    // a parse error.
                    json.parseToJsonElement(content) as JsonObject
                } catch (_: Throwable) {
                    problems += "invalid schema $schemaFile"
                    null
                }
            } ?: run {
                // A schema that failed to parse is still in files, so this check keeps it from
                // also being reported as missing.
                if (schemaFile !in files) problems += "missing schema $schemaFile"
                null
            }
        }

        if (instruction.isBlank()) problems += "empty instruction"
        // A question skill's instruction must contain the question placeholder.
        if (input == SkillInput.TRANSCRIPT_QUESTION && !instruction.contains(QUESTION)) {
            problems += "question skill without $QUESTION"
        }

        if (problems.isNotEmpty()) throw SkillFormatException(file, problems)

        // The non-null assertions hold because each of those values is null only when a problem
        // was recorded. Reduce text that trims to empty becomes null.
        return Skill(
            id = id,
            version = version!!,
            name = name,
            description = description,
            command = command,
            input = input!!,
            output = output!!,
            render = render!!,
            schema = schema,
            effort = effort,
            strategy = strategy!!,
            maxOutputTokens = maxTokens ?: DEFAULT_MAX_OUTPUT_TOKENS,
            instruction = instruction,
            reduce = reduce?.takeIf { it.isNotEmpty() },
            context = context!!,
            window = window,
            listed = listed!!,
            knowledge = knowledge!!,
        )
    }

    /**
     * A slash, a lowercase letter, then lowercase letters, digits or hyphens.
     */
    private val COMMAND = Regex("^/[a-z][a-z0-9-]*$")
    private const val REDUCE = "## Reduce"
    const val QUESTION = "{{question}}"
}
