package com.dralevo.aparte.feature.notes

/**
 * Meeting embeds: a block carries its reference as a line of plain text —
 * `![Planning kick-off](aparte://meeting/<uid>)`.
 */
object NoteLinks {
    /**
     * Prefix shared by building and parsing, so meeting() output always passes meetingUid's prefix
     * check.
     */
    const val MEETING = "aparte://meeting/"

    fun meeting(uid: String) = "$MEETING$uid"

    /**
     * An embed as it is written into a block: the markdown image shape (`![title](url)`).
     * Brackets inside the title would end it early; they are swapped for parens.
     */
    fun embed(title: String, uid: String): String =
        "![${title.replace('[', '(').replace(']', ')')}](${meeting(uid)})"

    /** The meeting uids embedded in `text`, in document order. */
    fun embedded(text: String): Set<String> =
        NoteDocument.parse(text).blocks
            .filter { it.kind == BlockKind.MEETING }
            .map { it.text }
            .toSet()

    /**
     * The meeting uid in an embed's URL, or null for any other.
     *
     * Only a bare uid resolves: letters, digits and dashes.
     */
    fun meetingUid(url: String): String? {
        // Case-insensitive, yet substring below still works because the matched prefix has the
        // same length as MEETING.
        if (!url.startsWith(MEETING, ignoreCase = true)) return null
        val uid = url.substring(MEETING.length)
        // A URL of just the prefix yields null, as does any uid with slashes, spaces or query
        // characters.
        return uid.takeIf { it.isNotBlank() && it.all { c -> c.isLetterOrDigit() || c == '-' } }
    }
}
