/*
 * Converts chat entries between the notes panel's form and the form storage keeps. Citation
 * sources are flattened into a kind tag, a text ref and a numeric index by source, and rebuilt by
 * found. Any citation whose stored source cannot be rebuilt is dropped when loading, so a
 * load-save cycle can lose citations but never fails on them.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.SavedAction
import com.dralevo.aparte.core.storage.SavedChatEntry
import com.dralevo.aparte.core.storage.SavedChatSource
import com.dralevo.aparte.core.storage.SavedCitation
import kotlin.text.toLongOrNull

// Maps the notes panel's chat entries to the form storage keeps, and back.
object SavedChats {

    /**
     * These tags are written into storage, so renaming one makes already stored sources of that
     * kind unreadable, and their citations disappear on load.
     */
    private const val MOMENT = "moment"
    private const val LINE = "line"
    private const val TEMPLATE = "template"

    // A stored entry, shown in the panel. An entry saved with neither a reply nor an
    // error shows as cancelled.
    fun entry(id: Int, saved: SavedChatEntry): NoteChatEntry = NoteChatEntry(
        id = id,
        request = saved.request,
        files = saved.files,
        reply = saved.reply,
        error = when {
            // A present reply keeps the saved error, even when it is null. With neither reply nor
            // error stored, CANCELLED is shown, and saving that entry again stores it as a real
            // error.
            saved.reply != null || saved.error != null -> saved.error
            else -> NoteStrings.CANCELLED
        },
        problems = saved.problems,
        changed = saved.changed,
        undone = saved.undone,
        model = saved.model,
        citations = saved.citations.mapNotNull { citation ->
            found(citation.source)?.let { source -> NoteCitation(citation.label, citation.quote, source) }
        },
        actions = saved.actions.map { action ->
            NoteAction(action.label, action.failed, undone = action.undone)
        },
        key = saved.key,
    )

    // A panel entry, in the form storage keeps.
    fun saved(entry: NoteChatEntry): SavedChatEntry = SavedChatEntry(
        request = entry.request,
        files = entry.files,
        reply = entry.reply,
        error = entry.error,
        problems = entry.problems,
        changed = entry.changed,
        undone = entry.undone,
        model = entry.model,
        citations = entry.citations.map { citation ->
            SavedCitation(citation.label, citation.quote, source(citation.source))
        },
        actions = entry.actions.map { action -> SavedAction(action.label, action.failed, action.undone) },
        key = entry.key,
    )

    /**
     * Line numbers are widened to Long here, and found narrows them back with toInt.
     */
    fun source(found: FoundSource): SavedChatSource = when (found) {
        is FoundSource.Moment -> SavedChatSource(MOMENT, found.meetingId.value.toString(), found.segmentId)
        is FoundSource.Line -> SavedChatSource(LINE, found.pageId.toString(), found.line.toLong())
        is FoundSource.Template -> SavedChatSource(TEMPLATE, found.id)
    }

    /**
     * An unknown kind yields null, so the citation is dropped rather than failing the load.
     */
    fun found(source: SavedChatSource): FoundSource? = when (source.kind) {
        // Template refs are used as stored, without parsing.
        TEMPLATE -> FoundSource.Template(source.ref)
        // A ref that is not a number yields no source.
        MOMENT -> source.ref.toLongOrNull()?.let { id -> FoundSource.Moment(MeetingId(id), source.index) }
        // The ref holds the page id as decimal text, as written by source.
        LINE -> source.ref.toLongOrNull()?.let { id -> FoundSource.Line(id, source.index.toInt()) }
        else -> null
    }
}
