package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.Effort
import kotlinx.serialization.json.JsonObject

/**
 * A parsed skill definition.
 */
data class Skill(
    val id: String,
    val version: Int,
    val name: String,
    val description: String,
    /** `/slug` chat command, or null. */
    val command: String?,
    val input: SkillInput,
    val output: SkillOutput,
    val render: SkillRender,
    /** Optional JSON schema for the output. */
    val schema: JsonObject?,
    /** Optional effort level; null when none is set. */
    val effort: Effort?,
    val strategy: SkillStrategy,
    val maxOutputTokens: Int,
    val instruction: String,
    /** Optional instruction that combines map fragments. */
    val reduce: String?,
    /** Ground the map turns in the meeting's saved context documents. */
    val context: Boolean = true,
    /** Which section is used as this skill's map source. */
    val window: SkillWindow = SkillWindow.All,
    /** An optional custom system prompt. Null = the default prompt. */
    val system: String? = null,
    /** Whether the slash-menu lists this skill. */
    val listed: Boolean = true,
    val knowledge: Boolean = false,
) {
    /** True when the skill's input carries a question. */
    val asksQuestion: Boolean get() = input == SkillInput.TRANSCRIPT_QUESTION
}
