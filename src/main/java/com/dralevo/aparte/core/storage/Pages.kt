package com.dralevo.aparte.core.storage

import kotlin.random.Random

/** The note book's title policy and id shapes: what a page may be called, how a
 *  text normalizes, and where a UID lands on disk. */
object Pages {
    /** The longest a title may be. */
    const val MAX_TITLE = 120

    /**
     * Trims, collapses whitespace and caps the length.
     *
     * @return the title, or null when it would drop to nothing.
     */
    fun title(text: String?): String? {
        // Runs of whitespace, including tabs and newlines, become one space, so "  a \t\n b  "
        // gives "a b".
        val single = text?.trim()?.replace("\\s+".toRegex(), " ")
        // The second trim is needed because cutting at 120 can end on a space, as with 119
        // characters then a space.
        return single?.take(MAX_TITLE)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Turns CRLF line endings into LF. */
    fun normalize(text: String): String = text.replace("\r\n", "\n")

    /** A note's file name, keyed by its UID. */
    fun file(uid: String): String = "$uid.md"

    /** Whether a note's text starts with the locked marker. */
    fun isLocked(text: String?): Boolean = text?.startsWith(LOCKED_MARKER) == true

    /** The marker a locked note's file starts with. */
    const val LOCKED_MARKER = "aparte-locked-v1\n"

    /** 16 random bytes in lowercase hex, 32 filename-safe characters. */
    fun uid(random: Random = Random.Default): String =
        random.nextBytes(UID_BYTES).joinToString(separator = "") { byte ->
            (byte.toInt() and BYTE).toString(HEX).padStart(length = 2, padChar = '0')
        }

    /**
     * 16 bytes give 32 hex characters, two per byte.
     */
    private const val UID_BYTES = 16
    /**
     * Masking turns a negative byte such as -1 into 255, so it prints "ff" rather than "-1".
     */
    private const val BYTE = 0xFF
    private const val HEX = 16
}
