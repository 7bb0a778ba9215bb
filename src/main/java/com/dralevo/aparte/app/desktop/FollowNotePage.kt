/*
 * Passes pageId, even null, to the note presenter's follow, if there is one.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.notes.NotePresenter

internal fun followNotePage(note: NotePresenter?, pageId: Long?) = note?.follow(pageId)
