package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.NoteChunk

/**
 * A note's retrieval index — the pieces of it worth embedding: one
 * per heading section, split where it runs long, and the paragraphs
 * of attached text files.
 */
object NoteChunks {

    /** Chunk kinds. */
    const val NOTE = "note"
    const val FILE = "file"

    /** Joins the parts of a chunk's label, e.g. "Title › Heading". */
    private const val SEPARATOR = " › "
    /** Heading levels that start a new section. */
    private const val HEADINGS = 3

    /** Soft cap per chunk. Longer sections split between blocks. */
    const val MAX_CHARS = 1200

    /** The largest file worth indexing. */
    const val MAX_FILE_BYTES = 512L * 1024

    /** File extensions read as text. */
    private val TEXT_FILES = setOf("md", "markdown", "txt", "csv", "tsv", "json")

    /** Whether [name] is a file we can read as a note's words. */
    fun readable(name: String) =
        name.substringAfterLast('.', "").lowercase() in TEXT_FILES

    /**
     * The chunks of one note — every heading section, split where it
     * runs long. Headings below the first [HEADINGS] levels are not
     * boundaries; they fold into the section they sit under.
     */
    fun of(title: String, text: String): List<NoteChunk> {
        val chunks = mutableListOf<NoteChunk>()
        // Slot i holds the open heading of level i, or null where none is open.
        val path = arrayOfNulls<String>(HEADINGS)
        var start = -1
        val body = StringBuilder()

        fun flush() {
            if (body.isNotBlank()) {
                chunks += NoteChunk(
                    start.coerceAtLeast(0),
                    (listOf(title) + path.filterNotNull()).distinct()
                        .joinToString(SEPARATOR),
                    NOTE,
                    body.toString().trim(),
                )
            }
            body.clear()
            start = -1
        }

        for (block in NoteDocument.parse(text).blocks) {
            val level = when (block.kind) {
                BlockKind.H1 -> 0
                BlockKind.H2 -> 1
                BlockKind.H3 -> 2
                else -> null
            }
            if (level != null) {
                flush()
                path[level] = block.plain.trim()
                // Deeper levels are cleared so a new H2 doesn't carry the previous section's H3
                // into its label.
                for (i in level + 1 until HEADINGS) path[i] = null
                // A section's chunk starts at its heading's line, so later prose leaves start
                // unchanged.
                start = block.first
                body.append(block.plain.trim()).append('\n') // findable by its own words
                continue
            }
            val line = when (block.kind) {
                BlockKind.RULE, BlockKind.CODE -> null // not prose
                // Rows read as their cells' text
                BlockKind.ROW -> block.cells.joinToString(" · ") { it.text }
                BlockKind.CALLOUT -> listOfNotNull(block.title, block.plain).joinToString(": ")
                BlockKind.EMBED, BlockKind.MEETING -> null
                else -> block.plain
            }?.trim()
            if (!line.isNullOrEmpty()) {
                // MAX_CHARS is soft, because a body holding nothing never splits. A single line
                // longer than the cap still lands in one chunk. With 1000 chars held, a 300-char
                // line starts a new chunk.
                if (body.length + line.length > MAX_CHARS && body.isNotBlank()) {
                    // The next chunk repeats the current heading
                    val carry = path.filterNotNull().lastOrNull()
                    flush()
                    if (carry != null) body.append(carry).append('\n')
                }
                // After a split, flush has reset start, so the continued chunk starts at this
                // block's line, not at the heading's.
                if (start < 0) start = block.first
                body.append(line).append('\n')
            }
        }
        flush()
        return chunks
    }

    /** One attached file's paragraphs, as chunks starting at [line]. */
    fun file(title: String, name: String, line: Int, text: String): List<NoteChunk> {
        val path = "$title$SEPARATOR$name"
        val out = mutableListOf<NoteChunk>()
        val body = StringBuilder()
        // \r\n is normalised first so CRLF files still split on blank lines.
        for (para in text.replace("\r\n", "\n").split(Regex("\n\\s*\n"))) {
            val piece = para.trim()
            if (piece.isEmpty()) continue
            // A paragraph past the cap splits at the cap
            for (part in piece.chunked(MAX_CHARS)) {
                if (body.length + part.length > MAX_CHARS && body.isNotEmpty()) {
                    // Every chunk of one file shares the same line, the embed's position, and the
                    // same label.
                    out += NoteChunk(line, path, FILE, body.toString().trim())
                    body.clear()
                }
                body.append(part).append("\n\n")
            }
        }
        if (body.isNotBlank()) out += NoteChunk(line, path, FILE, body.toString().trim())
        return out
    }

    /** Every indexable file embedded in [text], in reading order,
     *  duplicates dropped. */
    fun files(text: String): List<Pair<String, Int>> =
        NoteDocument.parse(text).blocks
            .filter { it.kind == BlockKind.EMBED && readable(it.text) }
            .map { it.text to it.first }
            .distinctBy { it.first }
}
