package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.NotePrompt
import com.dralevo.aparte.core.storage.PageKind

/**
 * Where a note's kind comes from. Decoding is [com.dralevo.aparte.ai.skills.NotePrompt.kindOf]'s
 * job, but knowing *which* property holds the value needs the document
 * ([com.dralevo.aparte.feature.notes.NoteDocument]), so the lookup lives here.
 */
object NoteKinds {

    /** The kind named by the note's `type`/`tipo` property, or null when it is not recognised. */
    fun of(text: String): PageKind? = NotePrompt.kindOf(type(text))

    /** The raw `type`/`tipo` value, so an unrecognised kind can still be shown as what it says. */
    fun type(text: String): String? =
        NoteDocument.parse(text).properties.firstOrNull { (key, _) ->
            key.equals("tipo", ignoreCase = true) || key.equals("type", ignoreCase = true)
        }?.second

    /** Whether the note is plain and still blank. */
    fun undecided(kind: PageKind, text: String): Boolean =
        kind == PageKind.PLAIN && NoteLines.blank(text)
}
