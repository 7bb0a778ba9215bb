package com.dralevo.aparte.ai.skills

/**
 * The things that stop an assistant being saved. [AgentSkills.problems]
 * decides each one.
 */
enum class AgentProblem {
    /**
     * AgentFile.problem must give each entry a message, or it fails to compile.
     */
    NAME_EMPTY,
    NAME_TOO_LONG,
    INSTRUCTIONS_EMPTY,
    INSTRUCTIONS_TOO_LONG,
    COMMAND_INVALID,
    COMMAND_TAKEN,
    TRIGGER_EMPTY,
    TRIGGER_TOO_LONG,
    PRIVATE_DATA,
}
