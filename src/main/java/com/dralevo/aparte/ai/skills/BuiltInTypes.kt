package com.dralevo.aparte.ai.skills

/**
 * Tipos de reunião embutidos, lidos de [EmbeddedTypes] e validados contra [BuiltInSkills].
 * [ORDER] é a ordem do seletor que o usuário vê.
 */
object BuiltInTypes {
    // Ids dos tipos embutidos.
    const val GENERAL = "general"
    const val HR_INTERVIEW = "hr-interview"
    const val TECH_INTERVIEW = "tech-interview"
    const val DAILY = "daily"
    const val ALIGNMENT = "alignment"
    const val REFINEMENT = "refinement"
    const val CUSTOM = "custom"

    /** Ordem do seletor. */
    val ORDER = listOf(GENERAL, HR_INTERVIEW, TECH_INTERVIEW, DAILY, ALIGNMENT, REFINEMENT, CUSTOM)

    /**
     * A fonte dos tipos embutidos. Uma fonte pela vida do processo, [lazy] para que os arquivos
     * só sejam lidos quando algo a usar de fato.
     */
    val source: MeetingTypeSource by lazy {
        // Passing BuiltInSkills.source here means it is read whenever this source is first built,
        // so skills exist before any type is checked against them.
        FileMeetingTypeSource(EmbeddedTypes.files, BuiltInSkills.source)
    }
}
