package com.dralevo.aparte.feature.notes

/** One exchange in the conversation — a request and, once it
 *  lands, the model's reply. */
data class NoteChatEntry(
    val id: Int,
    /** What was asked, as typed. */
    val request: String,
    /** Names of the files attached to this turn. */
    val files: List<String> = emptyList(),
    /** The model's answer. Null until one arrives. */
    val reply: String? = null,
    /** Why the request failed, if it did. */
    val error: String? = null,
    /** Problems reported for the reply's changes, if any. */
    val problems: List<String> = emptyList(),
    /** Whether any of this reply's changes were applied. */
    val changed: Boolean = false,
    /** Whether this reply has since been undone. */
    val undone: Boolean = false,
    /** Which model answered, if known. */
    val model: String? = null,
    /** What this reply read — its sources. */
    val citations: List<NoteCitation> = emptyList(),
    /** An opening guide-note — one written when a note was opened,
     *  rather than one the user asked for. */
    val opening: Boolean = false,
    /** Suggested prompts offered with an opening guide-note. */
    val suggestions: List<String> = emptyList(),
    /** The reply as structured actions. */
    val actions: List<NoteAction> = emptyList(),
    /** Identity for collapse state; null for entries that don't collapse. */
    val key: String? = null,
    /** What the request did, in order. */
    val steps: List<String> = emptyList(),
    /** The exact text sent to the model for this turn. */
    val sent: List<String> = emptyList(),
    /** The send epoch this round belongs to; zero if none. */
    val sends: Int = 0,
    /** Whether this reply was marked for a bug report. */
    val report: Boolean = false,
    /** The id of a note this entry saved, if any. */
    val savedNote: Long? = null,
) {
    /** Awaiting the model — no reply, no error yet. */
    val pending: Boolean get() = reply == null && error == null
}
