package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.storage.AgentDraft
import com.dralevo.aparte.core.storage.AgentScope

/**
 * The reading and writing sides of the file an agent lives in.
 *
 * A file is two parts, in this order.
 *
 * The first part is the header: ordinary lines between two lines that read
 * `---`. Each line is `key: value`.
 *
 * ```
 * ---
 * name: Translate to English
 * description: Turns what was said into plain English.
 * command: /translate
 * scope: question
 * automatic: false
 * trigger:
 * ---
 * ```
 *
 * Everything after the second `---` to the end of the file is the instructions,
 * written as plain text.
 *
 * Reading is tolerant. Keys may come in any order, a missing key keeps the
 * agent's previous value (the command excepted), and a key we do not know is
 * ignored rather than failing. It does fail when a value we do use is not one
 * we recognise: a scope that is not real, or an automatic flag that is not
 * plainly true or false.
 */
object AgentFile {
    /**
     * Room for the header on top of the longest allowed instructions: 8,000 + 1,000 = 9,000
     * characters.
     */
    const val LIMIT = AgentSkills.MAX_INSTRUCTIONS + 1000

    private const val FENCE = "---"

    /** Writes a draft as its header followed by its instructions. */
    fun write(draft: AgentDraft): String =
        listOf(
            FENCE,
            "name: ${line(draft.name)}",
            "description: ${line(draft.description)}",
            "command: ${draft.command.orEmpty()}",
            "scope: ${draft.scope.name.lowercase()}",
            "automatic: ${draft.automatic}",
            "trigger: ${line(draft.trigger)}",
            FENCE,
            draft.instructions.trim(),
        ).joinToString("\n") + "\n"

    /**
     * Read a file over whatever is already here. Keys the file leaves out keep
     * this draft's values, except the command, which is cleared when missing
     * or empty.
     */
    fun read(text: String, base: AgentDraft): AgentRead {
        // Windows line endings become plain newlines, so a fence line still equals "---". Trimming
        // lets blank lines before the first fence pass.
        val source = text.replace("\r\n", "\n").trim()
        val lines = source.lines()
        if (lines.firstOrNull()?.trim() != FENCE) {
            return AgentRead.Bad(listOf("missing header: start with a $FENCE line"))
        }
        // The index counts from the second line, so adding one gives the index in lines. For
        // "---", "name: x", "---", "body", close is 1 and divider is 2.
        val close = lines.drop(1).indexOfFirst { it.trim() == FENCE }
        if (close < 0) return AgentRead.Bad(listOf("unclosed header: end it with a $FENCE line"))
        val divider = close + 1

        val keys: Map<String, String> =
            lines.subList(1, divider)
                .mapNotNull { raw ->
                    val i = raw.indexOf(':')
                    // A line with no colon, or one that starts with a colon, has no key and is
                    // skipped. Splitting at the first colon keeps later colons in the value, so
                    // "description: a: b" gives "a: b".
                    if (i <= 0) return@mapNotNull null
                    raw.substring(0, i).trim().lowercase() to unquote(raw.substring(i + 1).trim())
                }
                .toMap()

        // A missing or empty scope keeps the base scope. Any other unmatched word becomes null and
        // is reported below.
        val scopeRaw = keys["scope"].orEmpty()
        val scope =
            if (scopeRaw.isEmpty()) base.scope
            else AgentScope.entries.firstOrNull { it.name.equals(scopeRaw, ignoreCase = true) }

        // The strict parse takes only "true" or "false". Lowercasing first lets "True" through,
        // but "yes" is rejected.
        val automaticRaw = keys["automatic"].orEmpty().lowercase()
        val automatic =
            if (automaticRaw.isEmpty()) base.automatic else automaticRaw.toBooleanStrictOrNull()

        val problems =
            buildList {
                if (scope == null) add("unknown scope: $scopeRaw (use question, recent or meeting)")
                if (automatic == null) add("automatic must be true or false")
            }
        // Both problems are collected before returning, so a file with a bad scope and a bad flag
        // reports both at once.
        if (scope == null || automatic == null) return AgentRead.Bad(problems)

        // A key that is present but empty, such as "name:", overrides the base with an empty
        // string. Only an absent key keeps the base value. Lengths and emptiness are not checked
        // here.
        return AgentRead.Read(
            base.copy(
                name = keys["name"] ?: base.name,
                description = keys["description"] ?: base.description,
                instructions = lines.drop(divider + 1).joinToString("\n").trim(),
                command = keys["command"]?.takeIf { it.isNotEmpty() },
                scope = scope,
                trigger = keys["trigger"] ?: base.trigger,
                automatic = automatic,
            ),
        )
    }

    /** Keeps a header value on a single line. */
    private fun line(value: String): String = value.replace('\n', ' ').trim()

    /** Strips one matched pair of quotes around a value. */
    private fun unquote(value: String): String =
        if (value.length >= 2 && value.first() == value.last() && value.first() in "\"'") {
            value.substring(1, value.length - 1)
        } else {
            value
        }

    /** A readable message for a problem. */
    fun problem(problem: AgentProblem): String =
        when (problem) {
            AgentProblem.NAME_EMPTY -> "the name is empty"
            AgentProblem.NAME_TOO_LONG -> "the name is longer than ${AgentSkills.MAX_NAME} characters"
            AgentProblem.INSTRUCTIONS_EMPTY -> "the instructions are empty"
            AgentProblem.INSTRUCTIONS_TOO_LONG ->
                "the instructions are longer than ${AgentSkills.MAX_INSTRUCTIONS} characters"
            AgentProblem.COMMAND_INVALID ->
                "the command must be a slash and lowercase letters, digits and hyphens"
            AgentProblem.COMMAND_TAKEN -> "the command is already used by a skill or another assistant"
            AgentProblem.TRIGGER_EMPTY -> "an automatic assistant needs a trigger"
            AgentProblem.TRIGGER_TOO_LONG ->
                "the trigger is longer than ${AgentSkills.MAX_TRIGGER} characters"
            AgentProblem.PRIVATE_DATA ->
                "the file has private data, such as emails, phone numbers, documents or credentials"
        }
}
