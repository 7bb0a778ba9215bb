package com.dralevo.aparte.feature.notes

/** Lets the user pick files and links them from the page. */
internal class AttachFilesAction(
    private val picker: NoteAttachments,
    private val pageId: Long,
    private val presenter: NotePresenter,
    private val place: NotePlace?,
) {
    suspend fun run() {
        // Picking suspends; state is read afterwards to catch a page switch.
        val names = picker.pick(pageId)
        val state = presenter._state.value
        // Only link them if the page is still the one shown.
        if (state.pageId != pageId || names.isEmpty()) return
        // With no place, names go under the attachments section rather than at a line.
        if (place == null) {
            presenter.attach(NoteStrings.SECTION_ATTACHMENTS, names)
        } else {
            presenter.insert(NoteLines.lineOf(state.text, place), NoteLines.embeds(names))
        }
    }
}
