package com.dralevo.aparte.ai.skills

/** Converte a fonte `folder:<id>` de um skill de pasta entre o texto guardado e o id numérico. */
object FolderSource {
    const val PREFIX = "folder:"
    fun of(groupId: Long): String = "$PREFIX$groupId"
    /**
     * Null when source is null, lacks the prefix or isn't a Long. "folder:12" gives 12.
     */
    fun id(source: String?): Long? = source?.takeIf { it.startsWith(PREFIX) }
        ?.removePrefix(PREFIX)
        ?.toLongOrNull()
}
