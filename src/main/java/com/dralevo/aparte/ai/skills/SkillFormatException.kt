package com.dralevo.aparte.ai.skills

/**
 * A skill file that fails validation; [problems] lists each issue.
 */
class SkillFormatException(
    val file: String,
    val problems: List<String>,
) : IllegalArgumentException("$file: ${problems.joinToString("; ")}")
