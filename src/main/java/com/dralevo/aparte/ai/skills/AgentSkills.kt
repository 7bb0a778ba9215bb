package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.core.storage.AgentDraft
import com.dralevo.aparte.core.storage.AgentScope
import com.dralevo.aparte.core.storage.StoredAgent

/**
 * The assistant rules, the ones that turn a stored [StoredAgent] into a
 * runnable [Skill].
 */
object AgentSkills {
    /** Prefix of the skill id a stored assistant runs under. */
    const val PREFIX = "agent:"

    /** How far back the recent window reaches. */
    const val RECENT_MS = 180_000L

    /** The longest name a draft may carry. */
    const val MAX_NAME = 60

    /** The longest description kept. */
    const val MAX_DESCRIPTION = 200

    /** The longest instructions a draft may carry. */
    const val MAX_INSTRUCTIONS = 8_000

    /** The longest trigger a draft may carry. */
    const val MAX_TRIGGER = 500

    private const val REQUEST = "Request:\n{{question}}"

    /**
     * A slash, a lowercase letter, then lowercase letters, digits or hyphens. "/translate-2"
     * matches; "/2x" and "/" do not.
     */
    private val COMMAND = Regex("""^/[a-z][a-z0-9-]*$""")

    fun id(agentId: Long): String = "$PREFIX$agentId"

    /**
     * "agent:42" gives 42. Another prefix, or "agent:x", gives null.
     */
    fun agentId(skillId: String): Long? =
        skillId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.toLongOrNull()

    /** Which context this scope is allowed to see. */
    fun window(scope: AgentScope): SkillWindow =
        when (scope) {
            AgentScope.QUESTION -> SkillWindow.None
            // 180,000 ms is three minutes.
            AgentScope.RECENT -> SkillWindow.Recent(RECENT_MS)
            AgentScope.MEETING -> SkillWindow.All
        }

    /** The runnable form of an assistant. */
    fun from(agent: StoredAgent): Skill =
        Skill(
            id = id(agent.id),
            version = agent.version,
            name = agent.name,
            description = agent.description,
            command = agent.command,
            input = SkillInput.TRANSCRIPT_QUESTION,
            output = SkillOutput.MARKDOWN,
            render = SkillRender.MARKDOWN,
            schema = null,
            effort = null,
            strategy = SkillStrategy.SINGLE,
            maxOutputTokens = agent.maxOutputTokens,
            instruction = REQUEST,
            reduce = null,
            window = window(agent.scope),
            system = agent.instructions,
        )

    /** The enabled assistants that run on their own and have a trigger. */
    fun automatic(agents: List<StoredAgent>): List<StoredAgent> =
        agents.filter { it.enabled && it.automatic && it.trigger.isNotBlank() }

    /** Trims and normalises a draft's fields. */
    fun clean(draft: AgentDraft): AgentDraft =
        draft.copy(
            name = draft.name.trim(),
            description = draft.description.trim().take(MAX_DESCRIPTION),
            instructions = draft.instructions.trim(),
            trigger = draft.trigger.trim(),
            command =
                draft.command
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { if (it.startsWith("/")) it else "/$it" },
            model = draft.model?.takeIf { draft.connectionId != null },
        )

    /**
     * Everything that stops a draft being saved. The command may not be one a
     * skill or another assistant already uses.
     */
    fun problems(
        draft: AgentDraft,
        others: List<StoredAgent>,
        skills: SkillSource,
    ): Set<AgentProblem> {
        // Checks run on the cleaned draft. A whitespace-only name counts as empty, and "Translate"
        // becomes "/translate" before the pattern test.
        val d = clean(draft)
        return buildSet {
            if (d.name.isEmpty()) add(AgentProblem.NAME_EMPTY)
            if (d.name.length > MAX_NAME) add(AgentProblem.NAME_TOO_LONG)
            if (d.instructions.isEmpty()) add(AgentProblem.INSTRUCTIONS_EMPTY)
            if (d.instructions.length > MAX_INSTRUCTIONS) add(AgentProblem.INSTRUCTIONS_TOO_LONG)
            // A trigger is only required when automatic, but its length is always checked.
            if (d.automatic && d.trigger.isEmpty()) add(AgentProblem.TRIGGER_EMPTY)
            if (d.trigger.length > MAX_TRIGGER) add(AgentProblem.TRIGGER_TOO_LONG)
            // Name, description, instructions and trigger are checked together in one call.
            if (PrivateData.contains(listOf(d.name, d.description, d.instructions, d.trigger).joinToString("\n"))) {
                add(AgentProblem.PRIVATE_DATA)
            }
            val command = d.command
            if (command != null) {
                when {
                    // The first matching branch wins, so a malformed command is never also
                    // reported as taken.
                    !COMMAND.matches(command) -> add(AgentProblem.COMMAND_INVALID)

                    skills.command(command) != null -> add(AgentProblem.COMMAND_TAKEN)

                    // Stored commands are compared by exact string equality with the cleaned
                    // command.
                    others.any { it.command == command } -> add(AgentProblem.COMMAND_TAKEN)
                }
            }
        }
    }
}
