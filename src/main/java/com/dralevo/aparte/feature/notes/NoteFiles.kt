package com.dralevo.aparte.feature.notes

/** Naming for files leaving the app. */
object NoteFiles {
    /** The suggested file name: the trimmed title, falling back to [NoteStrings.UNTITLED] when
     * the title is blank. */
    fun markdownName(title: String): String {
        // "  Trip  " gives "Trip.md"; a blank title gives the untitled name plus ".md".
        val name = title.trim().ifEmpty { NoteStrings.UNTITLED }
        return "$name.md"
    }
}
