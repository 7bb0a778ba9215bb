package com.dralevo.aparte.feature.notes

/** Adds the given files to the page and links them from it. */
internal class AddFilesAction(
    private val attachments: NoteAttachments,
    private val pageId: Long,
    private val paths: List<String>,
    private val presenter: NotePresenter,
    private val place: NotePlace,
) {
    suspend fun run() {
        val names = attachments.add(pageId, paths)
        // Only link them if the page is still the one shown.
        val state = presenter._state.value
        // State is read after add returns, so a page switch during it is seen; an empty result
        // inserts nothing.
        if (names.isNotEmpty() && state.pageId == pageId) {
            presenter.insert(NoteLines.lineOf(state.text, place), NoteLines.embeds(names))
        }
    }
}
