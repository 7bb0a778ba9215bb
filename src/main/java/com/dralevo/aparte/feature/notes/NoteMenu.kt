package com.dralevo.aparte.feature.notes

import androidx.compose.ui.geometry.Offset

/** A note menu: where it opens and what it acts on. */
internal data class NoteMenu(val at: Offset, val place: NotePlace, val block: NoteBlock?)
