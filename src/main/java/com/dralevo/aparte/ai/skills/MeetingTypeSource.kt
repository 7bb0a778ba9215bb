package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language

/**
 * Source of the available meeting types. Only [types] is needed;
 * resolving by id falls back to `general`, then to the first registered.
 */
interface MeetingTypeSource {
    fun types(): List<MeetingType> = types(Language.current)

    fun types(language: AppLanguage): List<MeetingType>

    /** The type with [id], or `general`, or the first registered. */
    fun type(id: String?): MeetingType = type(id, Language.current)

    /**
     * A null or unknown id falls back to `general`; with no types at all, first() throws
     * NoSuchElementException.
     */
    fun type(id: String?, language: AppLanguage): MeetingType {
        val all = types(language)
        return all.firstOrNull { it.id == id }
            ?: all.firstOrNull { it.id == "general" }
            ?: all.first()
    }
}
