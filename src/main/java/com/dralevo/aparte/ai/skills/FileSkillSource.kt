package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language

/**
 * Skills parsed from a map of file names to their text, read once.
 */
class FileSkillSource(private val files: Map<String, String>) : SkillSource {

    /** The files' own text and their translations, side by side. */
    private val byLanguage: Map<AppLanguage, List<Skill>> by lazy {
        // A translation's name also ends in ".md", so it is excluded here to keep base skills
        // only.
        val base = load(files.keys.filter { it.endsWith(".md") && !it.endsWith(ENGLISH) })
        val english = load(files.keys.filter { it.endsWith(ENGLISH) }).associateBy { it.id }
        // This runs on first access, not at construction: a translation whose id has no base skill
        // fails the load.
        val unknown = english.keys - base.map { it.id }.toSet()
        require(unknown.isEmpty()) { "translations without a skill: $unknown" }

        for (skill in base) {
            val translated = english[skill.id] ?: continue
            require(sameShape(translated, skill)) {
                "translation of ${skill.id} changes its shape"
            }
        }

        // Both lists keep the base order, so a skill sits at the same index in either language.
        mapOf(
            AppLanguage.PT_BR to base,
            // A skill with no translation is shown as it reads.
            AppLanguage.EN to base.map { english[it.id] ?: it },
        )
    }

    override fun skills(): List<Skill> = skills(Language.current)

    override fun skills(language: AppLanguage): List<Skill> = all(language).filter { it.listed }

    override fun all(): List<Skill> = all(Language.current)

    /**
     * Only PT_BR and EN are mapped, and getValue throws for any other language.
     */
    override fun all(language: AppLanguage): List<Skill> = byLanguage.getValue(language)

    /**
     * The contract, not the wording: a translation is allowed to say it
     * another way, never to mean another thing.
     */
    private fun sameShape(self: Skill, other: Skill): Boolean =
        self.version == other.version &&
            self.input == other.input &&
            self.output == other.output &&
            self.render == other.render &&
            self.schema == other.schema &&
            self.effort == other.effort &&
            self.strategy == other.strategy &&
            self.maxOutputTokens == other.maxOutputTokens &&
            self.window == other.window &&
            self.listed == other.listed &&
            self.knowledge == other.knowledge &&
            (self.command == null) == (other.command == null) &&
            (self.reduce == null) == (other.reduce == null)

    private fun load(names: List<String>): List<Skill> {
        // Sorting by name first, then with the stable sortedBy, keeps unlisted skills in filename
        // order. An unlisted id ranks ORDER.size, 15, so it comes after every listed one.
        val skills = names
            .sorted()
            .map { name ->
                // The parser is handed every file, not only this one.
                SkillParser.parse(name, files.getValue(name), files)
            }
            .sortedBy { skill -> ORDER.indexOf(skill.id).let { if (it >= 0) it else ORDER.size } }

        // Two files yielding one id fail the whole load, so neither one silently replaces the
        // other.
        val repeated = skills.groupBy { it.id }.filterValues { it.size > 1 }.keys
        require(repeated.isEmpty()) { "repeated skill ids: $repeated" }

        return skills
    }

    private companion object {

        /** The suffix that marks a translation's file name. */
        const val ENGLISH = ".en.md"

        /**
         * The order skills are listed in. Skills missing from this list go
         * to the end, in filename order.
         */
        val ORDER = listOf(
            "summary",
            "next-steps",
            "code",
            "interview-coverage",
            "interview-next-question",
            "interview-summary",
            "tech-qa",
            "interview-notes",
            "interview-followups",
            "daily-updates",
            "risks",
            "refinement",
            "ask",
            "insights",
            "prepare",
        )
    }
}
