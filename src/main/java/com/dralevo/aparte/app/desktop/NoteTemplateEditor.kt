package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter

/** Starts editing a note template through [NoteTemplatesPresenter]. */
internal fun noteTemplateEditAction(presenter: NoteTemplatesPresenter): (String) -> Unit = presenter::startEdit
