package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage

/**
 * Lookup over a set of skills.
 */
interface SkillSource {
    /** The visible skills. */
    fun skills(): List<Skill>

    /** Same, translated to [language] where a translation exists. */
    fun skills(language: AppLanguage): List<Skill> = skills()

    /** The complete set, including unlisted skills. Default = visible. */
    fun all(): List<Skill> = skills()

    /** Same, translated to [language] where a translation exists. */
    fun all(language: AppLanguage): List<Skill> = skills(language)

    /**
     * Searches all skills, including unlisted ones; if ids repeat, the first wins.
     */
    fun skill(id: String): Skill? = all().firstOrNull { it.id == id }

    /** Same, translated to [language] where a translation exists. */
    fun skill(id: String, language: AppLanguage): Skill? = all(language).firstOrNull { it.id == id }

    /** Skills offered for a meeting type; a type without its own list gets all visible skills. */
    fun skills(type: MeetingType): List<Skill> =
        type.skills?.mapNotNull(::skill) ?: skills()

    /** Same, translated to [language] where a translation exists. */
    fun skills(type: MeetingType, language: AppLanguage): List<Skill> =
        type.skills?.mapNotNull { skill(it, language) } ?: skills(language)

    /** The skill that declares [text] as its command in any language. */
    fun command(text: String): Skill? {
        // " /Recap " matches a skill whose command is "/recap".
        val raw = text.trim().lowercase()
        // Languages are tried in entry order, over visible skills only, so an unlisted skill never
        // answers a command.
        val match = AppLanguage.entries.firstNotNullOfOrNull { language ->
            skills(language).firstOrNull { it.command == raw }
        } ?: return null
        // Prefers the untranslated skill with that id and falls back to the translated match.
        return skill(match.id) ?: match
    }
}
