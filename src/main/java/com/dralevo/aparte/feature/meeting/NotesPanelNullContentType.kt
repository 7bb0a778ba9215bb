package com.dralevo.aparte.feature.meeting

/**
 * A content-type function that returns null for every note item.
 */
private object NotesPanelNullContentType : (NoteItem) -> Nothing? {

    override fun invoke(row: NoteItem): Nothing? = null
}
