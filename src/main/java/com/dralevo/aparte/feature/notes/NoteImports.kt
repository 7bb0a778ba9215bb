package com.dralevo.aparte.feature.notes

/**
 * Import of files as notes.
 */
interface NoteImports {
    /** Whether the file at [path] can be imported. */
    fun accepts(path: String): Boolean

    /** Imports the files at [paths] as notes, into the group [groupId] when given. */
    fun `import`(paths: List<String>, groupId: Long?)
}
