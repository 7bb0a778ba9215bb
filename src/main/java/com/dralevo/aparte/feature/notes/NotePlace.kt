package com.dralevo.aparte.feature.notes

/** Where a block should go: at the end, at an offset, or after a line. */
sealed interface NotePlace {
    data object End : NotePlace
    /**
     * At holds an offset and After a line; they are different units.
     */
    data class At(val offset: Int) : NotePlace
    data class After(val line: Int) : NotePlace
}
