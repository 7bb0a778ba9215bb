/*
 * Turns a map of file names to Markdown text into meeting types for each language. Files ending in
 * .md but not .en.md give the PT_BR types, and .en.md files replace them by id for EN. The map is
 * built lazily on the first types call. Building fails with IllegalArgumentException on repeated
 * ids, translations without a type or with a changed shape, or unknown skills.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage

class FileMeetingTypeSource(private val files: Map<String, String>, private val skills: SkillSource) :
    MeetingTypeSource {
    private val byLanguage: Map<AppLanguage, List<MeetingType>> by lazy {
        val pt = load(files.keys.filter { it.endsWith(".md") && !it.endsWith(ENGLISH) })
        val en = load(files.keys.filter { it.endsWith(ENGLISH) }).associateBy { it.id }
        val orphaned = en.keys - pt.map { it.id }.toSet()
        require(orphaned.isEmpty()) { "translations without a type: $orphaned" }
        pt.forEach { type ->
            en[type.id]?.let { translated ->
                require(translated.sameShape(type)) { "translation of ${type.id} changes its shape" }
            }
        }
        // Skills of every language are pooled, so a skill id from any language passes.
        val skillIds = AppLanguage.entries.flatMap { skills.skills(it) }.map { it.id }.toSet()
        pt.forEach { type ->
            val unknown = type.skills.orEmpty().filterNot { it in skillIds }
            require(unknown.isEmpty()) { "type ${type.id} uses unknown skills: $unknown" }
        }
        mapOf(
            AppLanguage.PT_BR to pt,
            AppLanguage.EN to pt.map { en[it.id] ?: it },
        )
    }

    override fun types(language: AppLanguage) = byLanguage.getValue(language)

    private fun load(names: List<String>) = names.sorted()
        .map { MeetingTypeParser.parse(it, files.getValue(it)) }
        .sortedBy { BuiltInTypes.ORDER.indexOf(it.id).takeIf { i -> i >= 0 } ?: BuiltInTypes.ORDER.size }
        .also { sorted ->
            val repeated = sorted.groupBy { it.id }.filterValues { it.size > 1 }.keys
            require(repeated.isEmpty()) { "repeated type ids: $repeated" }
        }

    // a translation may change the words, never what the type does
    private fun MeetingType.sameShape(other: MeetingType) =
        version == other.version && skills == other.skills && interview == other.interview

    private companion object {
        const val ENGLISH = ".en.md"
    }
}
